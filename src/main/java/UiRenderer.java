import com.a.a.bi.o;
import com.a.a.bi.p;

/* UiRenderer – drawing helpers for the game's UI: text, bars, frames, popups and particles. */
public final class UiRenderer {

    public static p uiImage = null;

    /** Four 4-color palettes; row 1 is used by box style 4. */
    public static int[][] palette = {
        { 0x55CBE9, 0x98DFF1, 0xB4F0FF, 0x96BC },
        { 0xFFFFFF, 0xF3C5EE, 0xE99CF0, 0xCE65FF },
        { 0xFFFFFF, 0xBEFBFD, 0x57F0F5, 0x28F94 },
        { 0xFFFFFF, 0xFFFB9A, 0xEFE745, 0xBBB301 },
    };

    /**
     * Draws the scene sprites and then the three overlay sprites.
     *
     * When usingPartner is set, every sprite not listed in GameData.party is drawn
     * first and the sprites listed in GameData.party[0..partyMax] are drawn on
     * top of them. Otherwise all sprites are drawn in GameWorld.drawOrder[] order.
     */
    public static void drawScene(o g) {
        int i = 0;
        if (SwordGameCanvas.usingPartner) {
            for (int n = 0; n < GameWorld.spriteCount; n++) {
                // partyMax is the last used index in GameData.party, not a count, so this loop and
                // containsIndex both include it. With partyMax 2, the entries at indices 0, 1
                // and 2 are drawn on top.
                if (!containsIndex(GameWorld.drawOrder[n])) {
                    GameWorld.sprites[GameWorld.drawOrder[n]].paint(g);
                }
            }
            while (i <= GameData.partyMax) {
                GameWorld.sprites[GameData.party[i]].paint(g);
                i++;
            }
        } else {
            while (i < GameWorld.spriteCount) {
                GameWorld.sprites[GameWorld.drawOrder[i]].paint(g);
                i++;
            }
        }
        // The three overlay sprites are drawn after every scene sprite in both branches, so they
        // always sit on top.
        GameWorld.cursorSprite.paint(g);
        GameWorld.hudSprite.paint(g);
        GameWorld.statusSprite.paint(g);
    }

    /** Resets the clip and fills the whole screen with a solid color. */
    public static void fillBackground(o g, int bgColor) {
        clearScreen(g);
        g.setColor(bgColor);
        g.f(0, 0, 360, 640);
    }

    /**
     * Draws a labelled gauge for stat entry statIndex: the label glyphs, a bar
     * filled to current*100/max percent, and the current and max values.
     */
    public static void drawGauge(o g, int x, int y, int statIndex) {
        drawGlyphs(g, GameWorld.texts[7], x, y, 0xC2AE58, 20);
        if (statIndex < 0) {
            statIndex = 0;
        }
        int cur = GameData.getCurrent(statIndex);
        int max = GameData.getMax((int) GameData.getLevel(statIndex));

        clearScreen(g);
        // Example: cur 45 and max 120 give 4500 / 120 = 37, so 37 of the 100 bar pixels are
        // filled.
        int pct = (cur * 100) / max;
        if (pct < 0) {
            pct = 1;
        }
        drawSplitBar(g, x, y + 12, GameText.pen[2], pct, 100);
        // 0x3C is 10 times the 6px cell width of font 2, which is the cell after the digit 9. It
        // is drawn between the two numbers.
        drawImageRotated(g, GameWorld.digitImages[2], 0x3C, 0, 5, 7, 0, x + 12 + 48, y + 3);
        // Anchor 24 is not handled in drawNumber, so x is left as the right edge. The current
        // value ends exactly where the separator starts, and the max starts 5px later with anchor
        // 20.
        drawNumber(g, cur, x + 12 + 48, y + 3, 2, 24);
        drawNumber(g, max, x + 12 + 48 + 5, y + 3, 2, 20);
    }

    /**
     * Draws a horizontal bar from the shared UI sheet: a left cap, repeated 3px
     * middle tiles and a mirrored right cap. kind selects one of two looks (1 or 2);
     * the middle is rounded up to whole tiles.
     */
    public static void drawFrame(o g, int x, int y, int width, int kind) {
        // drawImageRotated does not load the sheet itself, so every method that uses uiSheet loads
        // it first.
        if (GameMenuScreen.uiSheet == null) {
            GameMenuScreen.uiSheet = GameWorld.loadImage("/u/ui");
        }
        // The middle is rounded up to whole 3px tiles. Width 20 gives 14 / 3 = 4 with remainder 2,
        // so 5 tiles cover x+3..x+17, and the last tile runs under the right cap at x+17.
        int segments = (width - 6) / 3 + (((width - 6) % 3 == 0) ? 0 : 1);
        clearScreen(g);
        switch (kind) {
            case 1:
                drawImageRotated(g, GameMenuScreen.uiSheet, 0x7B, 0x63, 3, 21, 0, x, y);
                for (int i = 0; i < segments; i++) {
                    drawImageRotated(g, GameMenuScreen.uiSheet, 0x80, 0x63, 3, 21, 0, (i * 3) + (x + 3), y);
                }
                drawImageRotated(g, GameMenuScreen.uiSheet, 0x7B, 0x63, 3, 21, 2, x + width - 3, y);
                break;
            case 2:
                drawImageRotated(g, GameMenuScreen.uiSheet, 0x8A, 0x63, 3, 21, 0, x, y);
                for (int j = 0; j < segments; j++) {
                    drawImageRotated(g, GameMenuScreen.uiSheet, 0x90, 0x63, 3, 21, 0, (j * 3) + (x + 3), y);
                }
                drawImageRotated(g, GameMenuScreen.uiSheet, 0x8A, 0x63, 3, 21, 2, x + width - 3, y);
                break;
        }
    }

    /** Draws a two-tone split progress bar: filled portion in barColor, empty in black. */
    private static void drawSplitBar(o g, int x, int y, int barColor, int fillWidth, int totalWidth) {
        // At least one pixel is always filled. The empty part then starts right after it and has
        // width totalWidth - fillWidth. Example: fill 37 of 100 covers x+1..x+37, and the empty
        // part covers 63px from x+38.
        if (fillWidth <= 0) {
            fillWidth = 1;
        }
        clearScreen(g);
        fillColorRect(g, x + 1, y + 1, fillWidth, 4, barColor);
        fillColorRect(g, (x + fillWidth) + 1, y + 1, totalWidth - fillWidth, 4, 0);
    }

    /** Draws a panel: a black rounded rectangle with a colored one inside. */
    public static void drawPanel(o g, int x, int y, int height, int color, int innerW, int innerH) {
        clearScreen(g);
        fillNotchedRect(g, x, y, innerH + 2, height, 0);
        fillNotchedRect(g, x + 1, y + 1, innerW, height - 2, color);
        g.setColor(color);
        g.f(x + 1, y + 2, innerW, height - 4);
    }

    /**
     * Draws a vertical scroll bar for a list of totalSlots entries: arrows at
     * both ends, a thumb placed by the selected entry and, unless the current
     * menu state hides it, the "selected+1 / totalSlots" count below it.
     * With fewer than two entries only an empty box is drawn.
     */
    public static void drawScrollBar(o g, int x, int y, int height, int totalSlots, int selected, int fillColor, int borderColor) {
        if (totalSlots < 2) {
            drawButtonStyle(g, x, y, 6, height, 0);
            return;
        }
        if (selected >= 0) {
            clearScreen(g);
            g.setColor(fillColor);
            g.f(x + 1, y, 6, height);

            fillTriangle(g, x, y + 5, x + 7, y + 5, x + 4, y, borderColor);
            fillTriangle(g, x + 1, (y - 5) + height, x + 7, (y - 5) + height, x + 4, y + height, borderColor);

            // Multiplying by 100000 and dividing by it again leaves the same result as (height -
            // 12) * selected / totalSlots, rounded down. Example: height 100, selected 3,
            // totalSlots 10 gives 88 * 3 / 10 = 26.
            int remaining = (int) ((height - 12) * (long) selected * 100000 / totalSlots / 100000);
            // The thumb is one pixel taller than an even share of the track. With height 100 and
            // 10 slots it is 88 / 10 + 1 = 9 pixels.
            int indicatorH = ((height - 12) / totalSlots) + 1;
            g.setColor(borderColor);
            // The thumb offset is capped at height - 14 - indicatorH so the last entry does not
            // run into the bottom arrow. With the numbers above the cap is 77, so offset 26 is
            // used as is.
            g.f(x + 2, (y + 7) + ((remaining <= ((height - 14) - indicatorH)) ? remaining : ((height - 14) - indicatorH)), 4, indicatorH);

            // tabIds is checked for null before it is indexed. The count is hidden in menu mode 4,
            // and on menuKind 0 when the current tab id is 0x4a.
            if (GameMenuScreen.menuMode != 4 && (GameMenuScreen.menuKind != 0 || GameMenuScreen.tabIds == null || GameMenuScreen.tabIds[GameMenuScreen.tabIndex] != 0x4a)) {
                drawNumber(g, selected + 1, x, (y + height) + 3, 2, 24);
                drawImageRotated(g, GameWorld.digitImages[2], 0x3C, 0, 5, 7, 0, x, (y + height) + 3);
                drawNumber(g, totalSlots, x + 5, (y + height) + 3, 2, 20);
            }
        }
    }

    /** Draws a whole image; with a transform it goes through the region call. */
    public static void drawImage(o g, p sheet, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            g.a(sheet, x, y, anchor);
        } else {
            g.a(sheet, 0, 0, sheet.getWidth(), sheet.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Draws the region (srcX, srcY, w, h) of an image at (x, y), optionally
     * transformed; without a transform the whole image is offset under the clip.
     */
    public static void drawImageRotated(o g, p sheet, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        // The clip stays limited to this region after the method returns, so callers reset it with
        // clearScreen before drawing anything larger.
        setClip(g, x, y, w, h);
        if (transform == 0) {
            // Without a transform, the whole sheet is offset by (srcX, srcY) so that only the
            // requested region falls inside the clip.
            g.a(sheet, x - srcX, y - srcY, 0);
        } else {
            // Exceptions from the transformed call are swallowed, so a bad region draws nothing
            // instead of stopping the frame.
            try {
                g.a(sheet, srcX, srcY, w, h, transform, x, y, 0);
            } catch (Exception e) {
                // Silently ignore image errors
            }
        }
    }

    /**
     * Draws a string with the game font; anchor flag 2 moves the text down by
     * halfFontHeight and switches to a baseline anchor.
     */
    public static void drawText(o g, String text, int x, int y, int anchor, int color) {
        // Only bit 2 is replaced, and the other anchor bits are kept. Example: anchor 3 becomes 1
        // | 0x20 = 33, with y moved down by halfFontHeight.
        if ((anchor & 2) != 0) {
            y += GameText.halfFontHeight;
            anchor = (anchor & ~2) | 0x20;
        }
        g.a(GameText.font);
        g.setColor(color);
        g.a(text, x, y, anchor);
    }

    /**
     * Draws a string outlined by drawing it offset in all eight neighbouring
     * directions in {@code outlineColor} first, then the real text on top in
     * {@code textColor}.
     */
    public static void drawOutlinedText(o g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        g.a(GameText.font);
        // The eight offset copies are drawn first so that the final copy in textColor covers their
        // centre.
        g.setColor(outlineColor);
        g.a(text, x, y - 1, anchor);
        g.a(text, x - 1, y, anchor);
        g.a(text, x - 1, y - 1, anchor);
        g.a(text, x - 1, y + 1, anchor);
        g.a(text, x + 1, y - 1, anchor);
        g.a(text, x, y + 1, anchor);
        g.a(text, x + 1, y, anchor);
        g.a(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.a(text, x, y, anchor);
    }

    /** Draws two short labels near the bottom corners of the screen. */
    public static void drawTitles(o g, String left, String right, int color) {
        // Both labels sit 2px from the bottom and side edges of the 360x640 screen.
        drawText(g, left, 2, 638, 36, color);
        drawText(g, right, 358, 638, 40, color);
    }

    /** Draws the left/right soft-key buttons (button graphics + glyph labels). */
    public static void drawButtons(o g, boolean leftVisible, boolean rightVisible) {
        clearScreen(g);
        if (GameMenuScreen.uiSheet == null) {
            GameMenuScreen.uiSheet = GameWorld.loadImage("/u/ui");
        }
        if (leftVisible) {
            // The button region is 39x20 at y 616. The mirrored right button at x 316 ends at 355,
            // inside the 360px width.
            drawImageRotated(g, GameMenuScreen.uiSheet, 0, 0, 0x27, 0x14, 0, 5, 0x268);
        }
        if (rightVisible) {
            drawImageRotated(g, GameMenuScreen.uiSheet, 0, 0, 0x27, 0x14, 2, 0x13c, 0x268);
        }
        if (leftVisible) {
            drawGlyphs(g, GameWorld.texts[28], 8, 0x26E, 0xC2AE58, 20);
        }
        if (rightVisible) {
            // Anchor 24 makes x 352 the right edge of the right label.
            drawGlyphs(g, GameWorld.texts[29], 0x160, 0x26E, 0xC2AE58, 24);
        }
    }

    /**
     * Renders a 16x12 monochrome glyph bitmap. Each row is two source bytes
     * (16 bits); each set bit is drawn as a one-pixel line.
     */
    private static void drawBitmap(o g, byte[] bits, int x, int y) {
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 2; col++) {
                for (int bit = 0; bit < 8; bit++) {
                    // The most significant bit of each byte is the leftmost pixel. Bytes come in
                    // pairs per row, so glyph byte 2 * row + col covers columns col * 8 .. col * 8
                    // + 7.
                    if ((bits[(row * 2) + col] & (128 >> bit)) != 0) {
                        g.d((col * 8) + x + bit, y + row, (col * 8) + x + bit, y + row);
                    }
                }
            }
        }
    }

    /** Draws a row of bitmap glyphs given by their codes, positioned by anchor. */
    public static void drawGlyphs(o g, short[] codes, int x, int y, int color, int anchor) {
        // Example: three glyphs with anchor 3 move the origin 18px left and 6px up. Anchor 0, 20
        // and any unlisted value keep (x, y) as the top-left corner.
        int count = codes.length;
        // Shift the origin by the anchor, using a 12px advance and 12px line height.
        switch (anchor) {
            case 3:  x -= (count * 12) >> 1; y -= 6;  break;
            case 6:                          y -= 6;  break;
            case 10: x -= count * 12;        y -= 6;  break;
            case 17: x -= (count * 12) >> 1;          break;
            case 24: x -= count * 12;                 break;
            case 33: x -= (count * 12) >> 1; y -= 12; break;
            case 36:                         y -= 12; break;
            case 40: x -= count * 12;        y -= 12; break;
            default: break;
        }
        // The color is set before the clip is reset, and drawBitmap relies on it for every pixel.
        g.setColor(color);
        clearScreen(g);
        byte[] tmp = new byte[24];
        for (int i = 0; i < count; i++) {
            // Each glyph takes 24 bytes of glyphData, so code n starts at byte n * 24.
            System.arraycopy(GameWorld.glyphData, codes[i] * 24, tmp, 0, 24);
            drawBitmap(g, tmp, x + i * 12, y);
        }
    }

    public static boolean popupVisible = false;
    private static String popupText = "";
    private static int popupColor = 0;
    private static int popupValue = 0;
    private static int popupStep = 0;
    private static int popupMode = 0;

    public static void showPopup(String text, int color) {
        popupVisible = true;
        popupText = text;
        popupColor = color;
        // Pending keys are cleared when the popup opens, so a key already held cannot dismiss it
        // on the first visible frame.
        SwordGameCanvas.clearKeys();
        popupStep = 0;
        // The mode picks one of the three growth animations in renderPopup. Every value other than
        // 0 and 1 uses the two-way growth.
        popupMode = MathUtil.randomBetween(0, 2);
    }

    /**
     * This sets the same state as showPopup plus popupValue. showPopup leaves popupValue
     * unchanged, and it is only read for the experience text.
     */
    public static void showPopupValue(String text, int color, int value) {
        popupVisible = true;
        popupText = text;
        popupColor = color;
        popupValue = value;
        SwordGameCanvas.clearKeys();
        // popupStep is set to 0 so the popup replays its four growth frames before any text or
        // input handling.
        popupStep = 0;
        popupMode = MathUtil.randomBetween(0, 2);
    }

    public static boolean bannerVisible = false;
    private static String bannerTitle = "";
    private static String bannerSubtitle = "";
    private static int bannerTitleColor = 0;
    private static int bannerSubtitleColor = 0;
    private static int bannerStep = 0;
    private static int bannerMode = 0;

    public static void showBanner(String title, int titleColor, String subtitle, int subtitleColor) {
        bannerVisible = true;
        bannerTitle = title;
        bannerTitleColor = titleColor;
        bannerSubtitle = subtitle;
        bannerSubtitleColor = subtitleColor;
        SwordGameCanvas.clearKeys();
        bannerStep = 0;
        // The mode picks one of the three growth animations in renderBanner.
        bannerMode = MathUtil.randomBetween(0, 2);
    }

    /**
     * Packs two booleans into a 0..3 index:
     * both = 3, first only = 2, second only = 1, neither = 0.
     */
    public static int combineFlags(boolean hitA, boolean hitB) {
        if (hitA) {
            // The first flag is the high bit and the second flag is the low bit.
            return hitB ? 0x3 : 0x2;
        }
        return hitB ? 0x1 : 0x0;
    }

    /** Resets the clip to the full screen. */
    public static void clearScreen(o g) {
        g.g(0, 0, 360, 640);
    }

    private static void drawBox(o g, int size, int x, int y) {
        // This is three nested fills, each inset by one pixel. Sizes 4..6 from updateParticles
        // leave a centre of 0..2 pixels for the innermost color.
        fillNotchedRect(g, x, y, size, size, 0xA9FAFF);
        fillNotchedRect(g, x + 1, y + 1, size - 2, size - 2, 0x75CBE9);
        fillNotchedRect(g, x + 2, y + 2, size - 4, size - 4, 0xFFFFFF);
    }

    /** Draws a piece of the UI sheet at both ends of a span, the right one mirrored. */
    public static void drawCoinPair(o g, int x, int y, int width, int inset) {
        if (GameMenuScreen.uiSheet == null) {
            GameMenuScreen.uiSheet = GameWorld.loadImage("/u/ui");
        }
        drawImageRotated(g, GameMenuScreen.uiSheet, 0x2B, 0x21, 0x11, 0x11, 0, x + inset, y);
        drawImageRotated(g, GameMenuScreen.uiSheet, 0x2B, 0x21, 0x11, 0x11, 2, (x - inset) + width, y);
    }

    /** Draws a box in one of the {@link #drawBoxStyle} styles. */
    public static void drawStyledBox(o g, int x, int y, int width, int height, int style) {
        drawBoxStyle(g, x, y, width, height, style);
    }

    /**
     * Fills the (x,y,w,h) region with a translucent color through one ARGB
     * blit; a single 360-pixel row is reused for every line.
     */
    private static void fillTranslucentRect(o g, int x, int y, int w, int h, int color, int alpha) {
        clearScreen(g);
        for (int i = 0; i < pixelBuffer.length; i++) {
            // The alpha goes into the top byte, so color must not use bits above 0xFFFFFF. Alpha
            // 100 out of 255 is about 39% opacity.
            pixelBuffer[i] = (alpha << 24) | color;
        }
        // The buffer holds one 360-pixel row, so w must not exceed 360.
        g.a(pixelBuffer, 0, 0, x, y, w, h, true);
    }

    /** Fills a triangle in the given color. */
    private static void fillTriangle(o g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.e(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Like {@link #drawImageRotated}, but the clip is limited to the screen and
     * drawing errors are not caught.
     */
    public static void drawImageAt(o g, p sheet, int srcX, int srcY, int w, int h, int transform, int x, int y) {
        // Unlike drawImageRotated, the clip here is first cut to the screen, and exceptions from
        // the transformed call propagate to the caller.
        setClipOnScreen(g, x, y, w, h);
        if (transform == 0) {
            g.a(sheet, x - srcX, y - srcY, 0);
        } else {
            g.a(sheet, srcX, srcY, w, h, transform, x, y, 0);
        }
    }

    /** Draws a string using the game font in the given color. */
    public static void drawString(o g, String text, int x, int y, int anchor, int color) {
        g.a(GameText.font);
        g.setColor(color);
        g.a(text, x, y, anchor);
    }

    /** Draws and advances the one-shot popup message overlay (if visible). */
    public static void renderPopup(o g) {
        if (UiRenderer.popupVisible) {
            if (UiRenderer.popupStep < 4) {
                // The step is raised before drawing, so frames show steps 1..4. The text and
                // dismiss check only start on the fifth frame, and input is ignored until then.
                UiRenderer.popupStep++;
                switch (UiRenderer.popupMode) {
                    case 0:
                        // Growth is centred on y 320. At step 4 the box is at y 300 with height
                        // 40, which matches the top and height of the final box.
                        drawStyledBox(g, 102, 320 - (UiRenderer.popupStep * 5), 156, UiRenderer.popupStep * 10, 0);
                        break;
                    case 1:
                        // Horizontal growth is centred on x 180. At step 4 the box is x 104 and
                        // width 156.
                        drawStyledBox(g, 180 - (UiRenderer.popupStep * 19), 300, UiRenderer.popupStep * 39, 40, 0);
                        break;
                    default:
                        drawStyledBox(g, 180 - (UiRenderer.popupStep * 19), 320 - (UiRenderer.popupStep * 5), UiRenderer.popupStep * 39, UiRenderer.popupStep * 10, 0);
                        break;
                }
            } else {
                // Only this exact text gets the taller 60px box with the value line underneath.
                // Any other text uses the wide 40px box.
                if (UiRenderer.popupText.equals("\u83b7\u5f97\u7ecf\u9a8c")) {
                    // Gained experience: draw title line and value line.
                    UiRenderer.drawStyledBox(g, 102, 300, 156, 60, 0);
                    UiRenderer.drawText(g, UiRenderer.popupText, 180, 320 - GameText.halfFontHeight, 17, UiRenderer.popupColor);
                    UiRenderer.drawText(g, (UiRenderer.popupValue) + "", 180, (320 - GameText.halfFontHeight) + 24, 17, 0xFFFF00);
                } else {
                    UiRenderer.drawStyledBox(g, 5, 300, 350, 40, 0);
                    UiRenderer.drawText(g, UiRenderer.popupText, 180, 320 - GameText.halfFontHeight, 17, UiRenderer.popupColor);
                }

                // Dismiss on touch or any key.
                if (KeyPadOverlay.hasTouch() || SwordGameCanvas.consumeAnyKey()) {
                    // The popup is hidden and keys are cleared before the follow-up menu is
                    // opened, so the dismissing key does not reach that menu.
                    UiRenderer.popupVisible = false;
                    SwordGameCanvas.clearKeys();

                    // "Not enough money" / "not enough star power" messages lead to a follow-up menu.
                    if (SwordGameCanvas.smsEnabled && SwordGameCanvas.firstRun) {
                        // Both checks look at the end of the text, so a prefix before the message
                        // still triggers them. They only run when smsEnabled and firstRun are both
                        // set.
                        if (popupText.endsWith("\u91d1\u94b1\u4e0d\u8db3")) {
                            SwordGameCanvas.openPurchase(-6, true);
                        }
                        if (popupText.endsWith("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3")) {
                            SwordGameCanvas.openPurchase(-12, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws two labelled bars for stat entry statIndex (columns 2 and 3), each
     * filled by current/base and followed by the current and base values.
     */
    public static void drawDualBar(o g, int x, int y, int statIndex, int barWidth) {
        if (statIndex < 0) {
            statIndex = 0;
        }
        clearScreen(g);
        drawGlyphs(g, GameWorld.texts[5], x, y + 4, 0xC2AE58, 0);
        drawGlyphs(g, GameWorld.texts[6], x, (y + 18) + 4, 0xC2AE58, 0);
        for (int row = 0; row < 2; row++) {
            // Columns 2 and 3 of the stat tables are drawn. Row r uses GameText.pen[r], and each
            // bar is filled to current * barWidth / base.
            drawSplitBar(g, x, ((row * 18) + y) + 15 + 1, GameText.pen[row], (GameData.stats[statIndex][row + 2] * barWidth) / GameData.maxStats[statIndex][row + 2], barWidth);
            // The current value ends at the separator (anchor 24 keeps x as the right edge), and
            // the base value starts 5px after it.
            drawNumber(g, GameData.stats[statIndex][row + 2], (x + 12) + ((barWidth >> 1) - 2), (y + 4 + 3) + (row * 18), 2, 24);
            drawImageRotated(g, GameWorld.digitImages[2], 0x3C, 0, 5, 7, 0, (x + 12) + ((barWidth >> 1) - 2), ((y + 3 + 4) + (row * 18)));
            drawNumber(g, GameData.maxStats[statIndex][row + 2], (x + 12) + ((barWidth >> 1) - 2) + 5, (y + 4 + 3) + (row * 18), 2, 20);
        }
    }

    /**
     * Draws one of the box styles 0..16 as one to four nested rounded
     * rectangles; any other style draws nothing.
     */
    public static void drawBoxStyle(o g, int x, int y, int w, int h, int style) {
        clearScreen(g);
        switch (style) {
            case 0:
                // Every fillNotchedRect call here cuts the corners, and each inset layer shrinks by one
                // pixel per side.
                fillNotchedRect(g, x,               y,               w,     h,     0x110507);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x57472D);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0x110507);
                break;
            case 1:
                fillNotchedRect(g, x,               y,               w,     h,     0x96886C);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x5E4619);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0x96886C);
                break;
            case 2:
                fillNotchedRect(g, x,               y,               w,     h,     0x9D8E30);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x10C19);
                break;
            case 3:
                fillNotchedRect(g, x,               y,               w,     h,     0x5E4619);
                break;
            case 4:
                // Row 1 of the palette is drawn from the outermost layer inward as index 3, 2, 1,
                // 0.
                fillNotchedRect(g, x,               y,               w,     h,     palette[1][3]);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, palette[1][2]);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, palette[1][1]);
                fillNotchedRect(g, x + 3,           y + 3,           w - 6, h - 6, palette[1][0]);
                break;
            case 5:
                fillNotchedRect(g, x,               y,               w,     h,     0x1C656E);
                break;
            case 6:
                fillNotchedRect(g, x,               y,               w,     h,     0x10C19);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x9D8E30);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0x10C19);
                break;
            case 7:
                // Offset shadow first, then the box over it.
                fillNotchedRect(g, x + 2,           y + 2,           w,     h,     0xF6FFD3);
                fillNotchedRect(g, x,               y,               w,     h,     0xA6C977);
                break;
            case 8:
                fillNotchedRect(g, x,               y,               w,     h,     0x10C19);
                break;
            case 9:
                // Style 9 fills only the one-pixel inset and leaves the outer ring undrawn.
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x5E4619);
                break;
            case 10:
                fillNotchedRect(g, x,               y,               w,     h,     0xFFFFFF);
                break;
            case 11:
                fillNotchedRect(g, x,               y,               w,     h,     0x0);
                break;
            case 12:
                fillNotchedRect(g, x,               y,               w,     h,     0xDDB66B);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0xAE7D3A);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0xDDB66B);
                break;
            case 13:
                fillNotchedRect(g, x,               y,               w,     h,     0xAE7D3A);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0xDDB66B);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0xAE7D3A);
                break;
            case 14:
                fillNotchedRect(g, x,               y,               w,     h,     0x556479);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x28313A);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0x556479);
                break;
            case 15:
                fillNotchedRect(g, x,               y,               w,     h,     0x655664);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x7E8185);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0x655664);
                break;
            case 16:
                fillNotchedRect(g, x,               y,               w,     h,     0x7E8185);
                fillNotchedRect(g, x + 1,           y + 1,           w - 2, h - 2, 0x655664);
                fillNotchedRect(g, x + 2,           y + 2,           w - 4, h - 4, 0x7E8185);
                break;
        }
    }

    /**
     * Draws a window: a body in the given color (translucent for styles 0..3,
     * opaque for style 4), framed edges, corner pieces from the UI sheet and,
     * depending on the style, extra divider lines.
     */
    public static void drawWindowFrame(o g, int x, int y, int w, int h, int color, int style) {
        if (GameMenuScreen.uiSheet == null) {
            GameMenuScreen.uiSheet = GameWorld.loadImage("/u/ui");
        }
        switch (style) {
            case 0:
                // The translucent body is one pixel wider than w, so it reaches the right edge
                // line drawn at x + w.
                fillTranslucentRect(g, x, y, w + 1, h, color, 100);
                // fillTranslucentRect leaves the clip reset, and the clip is reset again here
                // before the edge lines are drawn.
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x, y, x + w, y);
                g.d(x, y, x, y + h - 10);
                g.d(x + w, y, x + w, y + h - 10);
                g.setColor(0x694314);
                g.d(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillTranslucentRect(g, x + 1, y + 1, w - 1, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 1, y + 4, 4, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + w - 4, y + 4, 4, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + h - 5, w - 4, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + 4, w - 6, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 5, w - 6, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 6, w - 7, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 7, w - 8, 1, 0x5494CB, 100);
                // Region (27, 34, 12, 9) is the bottom corner piece. Transform 2 draws the
                // mirrored copy on the right.
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 2, x + w - 10, y + h - 10);
                break;
            case 1:
                fillTranslucentRect(g, x, y, w + 1, h, color, 100);
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x, y, x + w, y);
                g.d(x, y, x, y + h - 10);
                g.d(x + w, y, x + w, y + h - 10);
                g.setColor(0x694314);
                g.d(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillTranslucentRect(g, x + 1, y + 1, w - 1, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 1, y + 4, 4, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + w - 4, y + 4, 4, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + h - 5, w - 4, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + 4, w - 6, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 5, w - 6, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 6, w - 7, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 7, w - 8, 1, 0x5494CB, 100);
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x + 4, y + 8, x + w - 7, y + 8);
                // Style 1 adds a vertical divider at a fixed 96px from the left edge, so the
                // window must be wider than that.
                g.d(x + 96, y + 9, x + 96, y + h - 7);
                g.setColor(0x7D5E37);
                g.d(x + 11, y + h - 6, x + w - 8, y + h - 6);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 2, x + w - 10, y + h - 10);
                break;
            case 2:
                fillTranslucentRect(g, x, y, w + 1, h, color, 100);
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x, y, x + w, y);
                g.d(x, y, x, y + h - 10);
                g.d(x + w, y, x + w, y + h - 10);
                g.setColor(0x694314);
                g.d(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillTranslucentRect(g, x + 1, y + 1, w - 1, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 1, y + 4, 4, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + w - 4, y + 4, 4, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + h - 5, w - 4, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + 4, w - 6, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 5, w - 6, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 6, w - 7, 1, 0x5494CB, 100);
                fillTranslucentRect(g, x + 4, y + 7, w - 8, 1, 0x5494CB, 100);
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x + 4, y + 8, x + w - 7, y + 8);
                g.d(x + 5, y + 39, x + 5, y + h - 10);
                g.d(x + w - 5, y + 39, x + w - 5, y + h - 10);
                g.d(x + 10, y + 30, x + w - 10, y + 30);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 2, x + w - 10, y + h - 10);
                // Region (27, 23, 12, 9) is the piece used at the ends of the style 2 divider at y
                // + 30.
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 23, 12, 9, 0, x + 3, y + 30);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 23, 12, 9, 2, x + w - 14, y + 30);
                break;
            case 3:
                fillTranslucentRect(g, x, y, w + 1, h, color, 100);
                fillTranslucentRect(g, x + 1, y + 1, w - 1, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 1, y + 4, 3, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + w - 3, y + 4, 3, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + h - 5, w - 4, 3, 0x4252D, 100);
                clearScreen(g);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 2, x + w - 10, y + h - 10);
                // Styles 3 and 4 put corner pieces at the top as well, so their top edge line runs
                // only from x + 10 to x + w - 10.
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 23, 12, 9, 0, x - 1, y);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 23, 12, 9, 2, x + w - 10, y);
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x + 10, y, x + w - 10, y);
                g.d(x, y + 9, x, y + h - 10);
                g.d(x + w, y + 9, x + w, y + h - 10);
                g.setColor(0x694314);
                g.d(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillTranslucentRect(g, x + 10, y + 2, w - 16, 3, 0x5494CB, 100);
                break;
            case 4:
                clearScreen(g);
                // Style 4 is the only style with an opaque body. Its edge bands are still
                // translucent.
                fillNotchedRect(g, x, y, w + 1, h, color);
                fillTranslucentRect(g, x + 1, y + 1, w - 1, 3, 0x4252D, 100);
                fillTranslucentRect(g, x + 1, y + 4, 3, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + w - 3, y + 4, 3, h - 6, 0x4252D, 100);
                fillTranslucentRect(g, x + 4, y + h - 5, w - 4, 3, 0x4252D, 100);
                clearScreen(g);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 34, 12, 9, 2, x + w - 10, y + h - 10);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 23, 12, 9, 0, x - 1, y);
                drawImageRotated(g, GameMenuScreen.uiSheet, 27, 23, 12, 9, 2, x + w - 10, y);
                clearScreen(g);
                g.setColor(0xB5874F);
                g.d(x + 10, y, x + w - 10, y);
                g.d(x, y + 9, x, y + h - 10);
                g.d(x + w, y + 9, x + w, y + h - 10);
                g.setColor(0x694314);
                g.d(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillTranslucentRect(g, x + 10, y + 2, w - 16, 2, 0x5494CB, 100);
                break;
            default:
                break;
        }
    }

    /** Returns true if value is one of GameData.party[0..partyMax]. */
    private static boolean containsIndex(int value) {
        boolean found = false;
        for (int n = 0; n <= GameData.partyMax; n++) {
            if (GameData.party[n] == value) {
                found = true;
                break;
            }
        }
        return found;
    }

    /** Draws and advances the one-shot banner overlay (if visible). */
    public static void renderBanner(o g) {
        if (UiRenderer.bannerVisible) {
            if (UiRenderer.bannerStep < 4) {
                UiRenderer.bannerStep++;
                switch (UiRenderer.bannerMode) {
                    case 0:
                        // Growth is centred on (180, 320). At step 4 the box is 97, 280, 166 wide
                        // and 80 high, which is the same as the final box.
                        UiRenderer.drawStyledBox(g, 97, 320 - (UiRenderer.bannerStep * 10), 166, UiRenderer.bannerStep * 20, 0);
                        break;
                    case 1:
                        UiRenderer.drawStyledBox(g, 180 - (UiRenderer.bannerStep * 20), 280, UiRenderer.bannerStep * 41, 80, 0);
                        break;
                    default:
                        UiRenderer.drawStyledBox(g, 180 - (UiRenderer.bannerStep * 20), 320 - (UiRenderer.bannerStep * 10), UiRenderer.bannerStep * 41, UiRenderer.bannerStep * 20, 0);
                        break;
                }
            } else {
                UiRenderer.drawStyledBox(g, 97, 280, 166, 80, 0);
                // Both lines are centred on x 180 and placed just above and just below y 320, the
                // middle of the 80px box.
                UiRenderer.drawText(g, UiRenderer.bannerTitle, 180, 318, 33, UiRenderer.bannerTitleColor);
                UiRenderer.drawText(g, UiRenderer.bannerSubtitle, 180, 322, 17, UiRenderer.bannerSubtitleColor);

                if (KeyPadOverlay.hasTouch() || SwordGameCanvas.consumeAnyKey()) {
                    UiRenderer.bannerVisible = false;
                    SwordGameCanvas.clearKeys();
                }
            }
        }
    }

    /** Sets the clip rectangle. */
    public static void setClip(o g, int x, int y, int w, int h) {
        g.g(x, y, w, h);
    }

    /**
     * Together the three calls cover the rectangle except for a two-step notch at each corner:
     * full width in the middle rows, and inset by 1 and then 2 toward the top and bottom.
     */
    private static void fillNotchedRect(o g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.f(x, y + 2, w, h - 4);
        g.f(x + 1, y + 1, w - 2, h - 2);
        g.f(x + 2, y, w - 4, h);
    }

    /**
     * Draws one labelled stat row: the label glyphs for row, a bar filled by
     * value/max (value is capped at max) and the value and max numbers.
     */
    public static void drawStatRow(o g, int x, int y, int value, int max, int barWidth, int row) {
        // value is capped at max, so the filled part never exceeds barWidth.
        if (value > max) value = max;
        drawGlyphs(g, GameWorld.texts[row + 5], x, y + row * 18, 0xC2AE58, 0);
        drawSplitBar(g, x, (y + row * 18) + 12, GameText.pen[row], (value * barWidth) / max, barWidth);
        drawNumber(g, value, x + (barWidth >> 1) + 10, (y + row * 18) + 2, 2, 24);
        drawImageRotated(g, GameWorld.digitImages[2], 0x3C, 0, 5, 7, 0, x + (barWidth >> 1) + 10, (y + row * 18) + 2);
        drawNumber(g, max, x + (barWidth >> 1) + 15, (y + row * 18) + 2, 2, 20);
    }

    /** Draws the standard style-4 window frame. */
    public static void drawDefaultPanel(o g) {
        drawWindowFrame(g, 45, 160, 270, 308, 0x28313A, 4);
    }

    /** Sets the clip to the rectangle, limited to the 360x640 screen. */
    private static void setClipOnScreen(o g, int x, int y, int w, int h) {
        int clippedH = h;
        if (y < 0) {
            clippedH = h + y;
            y = 0;
        }
        // Example: y -5 and h 20 become y 0 with height 15. Near the bottom, the height is cut so
        // that y + height is at most 640.
        clippedH = (y + clippedH > 640) ? (640 - y) : clippedH;
        if (x < 0) {
            w = w + x;
            x = 0;
        }
        if (x + w > 360) {
            w = 360 - x;
        }
        setClip(g, x, y, w, clippedH);
    }

    /**
     * Draws four nested rounded rectangles in one of the color sets for
     * styles 1..5; any other style uses the default set.
     */
    private static void drawButtonStyle(o g, int x, int y, int w, int h, int style) {
        clearScreen(g);
        int frameOuter, frameInner, bodyFill, accentInner;
        switch (style) {
            case 1:
                frameOuter = 0x412000;
                frameInner = 0x3DD8FF;
                bodyFill   = 0xB68E14;
                accentInner = 0xE6C115;
                break;
            case 2:
                frameOuter = 0x3D253C;
                frameInner = 0x741286;
                bodyFill   = 0xA07B9E;
                accentInner = 0x3D253C;
                break;
            case 3:
                frameOuter = 0x412000;
                frameInner = 0x3DD8FF;
                bodyFill   = 0xB68E14;
                accentInner = 0x412000;
                break;
            case 4:
                frameOuter = 0x3B3B3B;
                frameInner = 0x908F8F;
                bodyFill   = 0x666666;
                accentInner = 0x3B3B3B;
                break;
            case 5:
                frameOuter = 0x96BC;
                frameInner = 0x55CBE9;
                bodyFill   = 0x98DFF1;
                accentInner = 0xB4F0FF;
                break;
            default:
                frameOuter = 0x3D253C;
                frameInner = 0x741286;
                bodyFill   = 0xA07B9E;
                accentInner = 0xE0CBE8;
                break;
        }
        fillNotchedRect(g, x,     y,     w,     h,     frameOuter);
        fillNotchedRect(g, x + 1, y + 1, w - 2, h - 2, frameInner);
        fillNotchedRect(g, x + 2, y + 2, w - 4, h - 4, bodyFill);
        fillNotchedRect(g, x + 3, y + 3, w - 6, h - 6, accentInner);
    }

    /**
     * Draws value with the digit image strip of the given font, positioned by
     * anchor; returns the number of digits drawn.
     */
    public static int drawNumber(o g, int value, int x, int y, int font, int anchor) {
        // The do-while counts at least one digit, so 0 is drawn as a single digit. No minus sign
        // is ever drawn.
        int length = 0;
        int remaining = value;
        do {
            length++;
            remaining /= 10;
        } while (remaining != 0);

        switch (anchor) {
            case 0:
            case 20:
                // Digits are drawn right to left, so x is moved to the right end first. Example:
                // 123 in font 2 with anchor 20 at x 10 moves x to 25, and the digits land at 20,
                // 15 and 10.
                x += digitSizes[font][2] * length;
                break;
            case 3:
                x += (digitSizes[font][2] * length) >> 1;
                y -= digitSizes[font][1] >> 1;
                break;
            case 6:
                x += digitSizes[font][2] * length;
                y -= digitSizes[font][1] >> 1;
                break;
            case 10:
                y -= digitSizes[font][1] >> 1;
                break;
            case 17:
                x += (digitSizes[font][2] * length) >> 1;
                break;
            case 33:
                x += (digitSizes[font][2] * length) >> 1;
                y -= digitSizes[font][1];
                break;
            case 36:
                x += digitSizes[font][2] * length;
                y -= digitSizes[font][1];
                break;
            case 40:
                y -= digitSizes[font][1];
                break;
        }

        do {
            x -= digitSizes[font][2];
            // The clip is one digit cell. The strip is shifted left by digit * cell width so that
            // only that digit's cell shows.
            g.g(x, y, digitSizes[font][0], digitSizes[font][1]);
            g.a(GameWorld.digitImages[font], x - (value % 10) * digitSizes[font][0], y, 20);
            // The clip is reset after each digit so the next cell's clip starts from the full
            // screen.
            clearScreen(g);
            value /= 10;
        } while (value != 0);

        return length;
    }

    /** Per-font digit cell sizes: width, height and advance. */
    public static final byte[][] digitSizes = {
        {0x28, 0x16, 0x0},  // 40x22, 0 spacing
        {0xd, 0x12, 0xb},   // 13x18, 11 spacing
        {0x6, 0x7, 0x5},    // 6x7, 5 spacing
        {0xf, 0x17, 0xf},   // 15x23, 15 spacing
    };

    /**
     * There are 30 slots with one row each: [0] live flag, [1] x, [2] y, [3] size, [4] x drift,
     * [5] y drift.
     */
    private static short[][] particles = new short[0x1e][0xa];
    /**
     * pixelBuffer is one screen row of 360 pixels, refilled on every fillTranslucentRect call.
     */
    private static int[] pixelBuffer = new int[0x168];

    /** Resets the clip and fills a plain rectangle with a solid color. */
    public static void fillColorRect(o g, int x, int y, int w, int h, int color) {
        clearScreen(g);
        g.setColor(color);
        g.f(x, y, w, h);
    }

    /**
     * Animates 30 small square particles: a free slot is seeded with a random
     * position below the screen, size and per-frame x/y drift; live particles
     * move, are drawn, and free their slot once they pass the left or top edge.
     */
    public static void updateParticles(o g) {
        int index;
        clearScreen(g);
        int count = particles.length;
        for (index = 0; index < count; index++) {
            if (particles[index][0] == 0) {
                particles[index][0] = 1;

                // New particles start below the 640px screen, so they need at least 80 frames of
                // upward drift before they show. A slot is not drawn in the frame it is seeded.
                particles[index][1] = (short) MathUtil.randomBetween(0, 0x19a);
                particles[index][2] = (short) MathUtil.randomBetween(0x2d0, 0x316);
                particles[index][3] = (short) MathUtil.randomBetween(4, 6);
                particles[index][4] = (short) MathUtil.randomBetween(-2, 6);
                particles[index][5] = (short) MathUtil.randomBetween(1, 6);

            } else {
                // Drift is subtracted, so a negative x drift moves a particle right. Such a
                // particle can only leave through the top edge.
                particles[index][1] = (short) (particles[index][1] - particles[index][4]);
                particles[index][2] = (short) (particles[index][2] - particles[index][5]);

                drawBox(g, particles[index][3], particles[index][1], particles[index][2]);

                // The slot is freed after drawing, so the frame in which a particle crosses the
                // edge is still drawn. The slot is reseeded on the next call.
                if (particles[index][1] <= 0 || particles[index][2] <= 0) {
                    particles[index][0] = 0;
                }
            }
        }
    }
}
