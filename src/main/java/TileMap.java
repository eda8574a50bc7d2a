/*
 * Loads a tile map and draws a scrolling view of it through an offscreen buffer that wraps around
 * at its edges. loadMap reads the tilesets and the map file, then createBuffer and computeBounds
 * set up the buffer and the scroll limits. Each call to paintMap then draws into the buffer only
 * the tile columns and rows that newly entered the view, and copies the buffer to the screen in
 * one, two or four pieces depending on where it wraps. Scroll state is static and shared. The
 * scroll setters and followTarget keep it within the bounds from computeBounds, and tileAt exposes
 * per-cell flags.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class TileMap {
    private static int scrollX;
    private static int scrollY;
    private static p tilesetMain;
    public static p tilesetAlt;
    public static String mapNameMain = "";
    public static String mapNameAlt = "";
    public static int mapId = 0;
    /**
     * Two bytes per cell in row-major order: the first selects a tile from tilesetMain and the
     * second from tilesetAlt.
     */
    private static byte[] tileData;
    /**
     * One byte per cell in row-major order, read through tileAt.
     */
    private static byte[] tileFlags;
    /**
     * Set to 1 when the map is narrower than the 360-pixel screen and is centred, otherwise 0.
     * borderY does the same for the 640-pixel height.
     */
    private static int borderX;
    private static int borderY;
    private static int mapCols;
    private static int mapRows;
    private static byte tileWidth;
    private static byte tileHeight;
    private static byte tileSize;
    private static byte mainCols;
    private static byte altCols;
    private static int bufferWidth;
    private static int minScrollX;
    private static int maxScrollX;
    private static int minScrollY;
    private static int maxScrollY;
    private static int viewWidth;
    private static int bufferHeight;
    private static int viewHeight;
    /**
     * Inclusive tile range already present in the buffer. paintMap compares against it so that it
     * redraws only newly exposed strips.
     */
    private static int cellStartX;
    private static int cellStartY;
    private static int cellEndX;
    private static int cellEndY;
    private static p buffer;
    private static o bufferGraphics;
    /**
     * Set by createBuffer so the next paintMap draws the whole visible range. Cleared by paintMap
     * and by releaseBuffers.
     */
    public static boolean needsRedraw;
    private static byte[] specialTiles = new byte[]{1, 2, 3, 5, 6, 8, 33};

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    /**
     * When both tileset names match, one image serves as both tilesets. The map file holds a
     * column byte, a row byte, then cols*rows*2 tile bytes and cols*rows flag bytes. Any exception
     * during reading is swallowed, yet the buffer and the bounds are still set up from whatever
     * state remains.
     */
    public static void loadMap() {
        try {
            if (!mapNameAlt.equals(mapNameMain)) {
                tilesetMain = GameWorld.loadImage("/m/" + mapNameMain);
                tilesetAlt = GameWorld.loadImage("/m/" + mapNameAlt);
            } else {
                tilesetMain = tilesetAlt = GameWorld.loadImage("/m/" + mapNameMain);
            }

            String path = "/m/" + mapId + ".hy";
            DataInputStream stream = new DataInputStream(MIDPHelper.d(path.getClass(), path));
            mapCols = stream.readByte();
            mapRows = stream.readByte();
            // Tiles are always 16 by 16. mainCols and altCols count how many tiles fit across each
            // tileset image, which is what turns a tile index into source coordinates.
            tileHeight = tileWidth = tileSize = 16;
            mainCols = (byte)(tilesetMain.getWidth() / tileSize);
            altCols = (byte)(tilesetAlt.getWidth() / tileSize);
            tileData = new byte[mapCols * mapRows * 2];
            tileFlags = new byte[mapCols * mapRows];
            stream.readFully(tileData);
            stream.readFully(tileFlags);
            stream.close();
        } catch (Exception e) {
        }

        createBuffer();
        computeBounds();
    }

    public static void setScrollY(int y) {
        scrollY = y;
        scrollY = clampScrollY(scrollY);
    }

    public static void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
        clampScroll();
    }

    /**
     * Clamps only on request, so a caller can place the view outside the map limits.
     */
    public static void setScrollX(int x, boolean clamp) {
        scrollX = x;
        if (clamp) {
            scrollX = clampScrollX(scrollX);
        }

    }

    /**
     * Draws the inclusive cell range into buffer positions taken modulo the buffer size, which
     * makes the buffer a wrap-around window over the map. A negative start is moved to 0, and the
     * end grows by as many cells as the start was below 0. For example, startX -2 with endX 20
     * becomes 0..22.
     */
    private static void drawTiles(int startX, int startY, int endX, int endY) {
        if (endX < 0) {
            endX = 0;
        }

        if (startX < 0) {
            endX -= startX;
        }

        if (endY < 0) {
            endY = 0;
        }

        int endRow = endY;
        if (startY < 0) {
            endRow = endY - startY;
        }

        if (startX < 0) {
            startX = 0;
        }

        if (startY < 0) {
            startY = 0;
        }

        // index points at the first cell's two bytes. lineEnd is the number of bytes to skip after
        // endX to land on startX in the next row. For example, with mapCols 30, startX 2 and endX
        // 24, lineEnd is (2 + 29 - 24) * 2 = 14. The row covered 23 cells, which is 46 bytes, and
        // 46 + 14 = 60, one full row.
        int index = (mapCols * startY + startX) * 2;
        int lineEnd = startX + (mapCols - 1 - endX);
        lineEnd *= 2;
        // Pixel position of the start cell inside the buffer. For example, startX 25 with
        // bufferWidth 384 gives 400 % 384 = 16.
        int snapY = startY * tileSize % bufferHeight;
        int snapX = startX * tileSize % bufferWidth;

        for(int row = startY; row <= endRow; ++row) {
            int snap = snapX;

            for(int col = startX; col <= endX; ++col) {
                // Cells beyond the end of tileData are skipped without advancing snap.
                if (index < tileData.length) {
                    // Each cell holds a background and a foreground byte: 63 is empty, bits 7 and 6 are transform flags
                    int bg = tileData[index] & 255;
                    ++index;
                    if (index >= tileData.length) {
                        continue;
                    }

                    int fg = tileData[index] & 255;
                    ++index;
                    if (bg != 63) {
                        boolean flips = (bg & 128) != 0;
                        boolean alpha = (bg & 64) != 0;
                        int flags = UiRenderer.combineFlags(flips, alpha);
                        // The low 6 bits number tiles across the tileset row by row. For example,
                        // tile 13 with mainCols 8 is taken from column 5, row 1, which is source
                        // (80, 16).
                        int tileIndex = bg & 63;
                        int srcX = tileIndex % mainCols * tileSize;
                        int srcY = tileIndex / mainCols * tileSize;
                        UiRenderer.drawImageRotated(bufferGraphics, tilesetMain, srcX, srcY, tileWidth, tileHeight, flags, snap, snapY);
                    } else {
                        bufferGraphics.g(0, 0, bufferWidth, bufferHeight);
                        bufferGraphics.f(snap, snapY, tileWidth, tileHeight);
                    }

                    if (fg != 63) {
                        boolean flips = (fg & 128) != 0;
                        boolean alpha = (fg & 64) != 0;
                        int flags = UiRenderer.combineFlags(flips, alpha);
                        int tileIndex = fg & 63;
                        int srcX = tileIndex % altCols * tileSize;
                        int srcY = tileIndex / altCols * tileSize;
                        UiRenderer.drawImageRotated(bufferGraphics, tilesetAlt, srcX, srcY, tileWidth, tileHeight, flags, snap, snapY);
                    }

                    // Horizontal position wraps at bufferWidth, the same way the buffer wraps.
                    snap += tileWidth;
                    if (snap >= bufferWidth) {
                        snap -= bufferWidth;
                    }
                }
            }

            index += lineEnd;
            snapY += tileHeight;
            if (snapY >= bufferHeight) {
                snapY -= bufferHeight;
            }
        }

    }

    /**
     * x and y are the scroll position in map pixels. The end cell includes the partly visible tile
     * at the right and bottom. For example, x 100 with viewWidth 360 covers cells 6 to 28.
     */
    public static void paintMap(o g, int x, int y) {
        int newCellStartX = x / tileSize;
        int newCellStartY = y / tileSize;
        int newCellEndX = (x + viewWidth) / tileSize;
        int newCellEndY = (y + viewHeight) / tileSize;
        int startA;
        int startB;
        int endA;
        int endB;
        if (needsRedraw) {
            needsRedraw = false;
            drawTiles(newCellStartX, newCellStartY, newCellEndX, newCellEndY);
            cellStartX = newCellStartX;
            cellStartY = newCellStartY;
            cellEndX = newCellEndX;
            cellEndY = newCellEndY;
        } else {
            // When the view moves left or up, the new strip lies before the old start; otherwise
            // it lies after the old end. For example, old cells 6..28 and new cells 7..29 redraw
            // only column 29. The column strip uses the new row range and the row strip uses the
            // new column range, so a diagonal move also fills the corner.
            if (cellStartX != newCellStartX || cellEndX != newCellEndX) {
                if (cellStartX >= newCellStartX && cellEndX >= newCellEndX) {
                    startA = newCellStartX;
                    endA = cellStartX - 1;
                } else {
                    startA = cellEndX + 1;
                    endA = newCellEndX;
                }

                drawTiles(startA, newCellStartY, endA, newCellEndY);
                cellStartX = newCellStartX;
                cellEndX = newCellEndX;
            }

            if (cellStartY != newCellStartY || cellEndY != newCellEndY) {
                if (cellStartY >= newCellStartY && cellEndY >= newCellEndY) {
                    startB = newCellStartY;
                    endB = cellStartY - 1;
                } else {
                    startB = cellEndY + 1;
                    endB = newCellEndY;
                }

                drawTiles(newCellStartX, startB, newCellEndX, endB);
                cellStartY = newCellStartY;
                cellEndY = newCellEndY;
            }
        }

        // Where the view starts and ends inside the buffer decides how many pieces are copied. For
        // example, x 100 gives startA 100 and endA 460 % 384 = 76. Because that wraps, a 284-wide
        // piece is taken from buffer x 100 and a 76-wide piece from buffer x 0 is placed at screen
        // x 284.
        startA = x % bufferWidth;
        startB = y % bufferHeight;
        endA = (x + viewWidth) % bufferWidth;
        endB = (y + viewHeight) % bufferHeight;
        if (endA > startA) {
            if (endB > startB) {
                UiRenderer.drawImageRotated(g, buffer, startA, startB, 360, 640, 0, 0, 0);
            } else {
                UiRenderer.drawImageRotated(g, buffer, startA, startB, 360, 640 - endB, 0, 0, 0);
                UiRenderer.drawImageRotated(g, buffer, startA, 0, 360, endB, 0, 0, 640 - endB);
            }
        } else if (endB > startB) {
            UiRenderer.drawImageRotated(g, buffer, startA, startB, 360 - endA, 640, 0, 0, 0);
            UiRenderer.drawImageRotated(g, buffer, 0, startB, endA, 640, 0, 360 - endA, 0);
        } else {
            UiRenderer.drawImageRotated(g, buffer, startA, startB, 360 - endA, 640 - endB, 0, 0, 0);
            UiRenderer.drawImageRotated(g, buffer, startA, 0, 360 - endA, endB, 0, 0, 640 - endB);
            UiRenderer.drawImageRotated(g, buffer, 0, startB, endA, 640 - endB, 0, 360 - endA, 0);
            UiRenderer.drawImageRotated(g, buffer, 0, 0, endA, endB, 0, 360 - endA, 640 - endB);
        }

        // Centred maps have a negative scroll, so -scrollX is the width of each side margin. For
        // example, a 20-column map has scrollX -20, giving margins from 0 to 20 and from 340 to
        // 360.
        if (borderX == 1) {
            UiRenderer.fillColorRect(g, 0, 0, -scrollX, 640, 0);
            UiRenderer.fillColorRect(g, scrollX + 360, 0, -scrollX, 640, 0);
        }

        if (borderY == 1) {
            UiRenderer.fillColorRect(g, 0, 0, 360, -scrollY, 0);
            UiRenderer.fillColorRect(g, 0, scrollY + 640, 360, -scrollY, 0);
        }

    }

    /**
     * Keeps the target between 60 and 300 pixels across the screen, and between 100 pixels from
     * the top and 80 pixels from the bottom. The scroll moves only as far as needed, and the
     * result is clamped.
     */
    public static void followTarget(Actor target) {
        if (target.x - getScrollX() < 60) {
            setScrollX(target.x - 60, true);
        } else if (target.x - getScrollX() > 300) {
            setScrollX(target.x - 300, true);
        }

        if (target.y - getScrollY() < 100) {
            setScrollY(target.y - 100);
        } else if (target.y - getScrollY() > 640 - 80) {
            setScrollY(target.y - (640 - 80));
        }

    }

    /**
     * Returns the cell's flag byte. It returns -2 for coordinates off the map, or when the lookup
     * throws, for example while tileFlags is null.
     */
    public static byte tileAt(int col, int row) {
        byte flags = -2;

        try {
            if (col >= 0 && col <= mapCols - 1 && row >= 0 && row <= mapRows - 1) {
                flags = tileFlags[mapCols * row + col];
            }
        } catch (Exception e) {
        }

        return flags;
    }

    public static void unloadMap() {
        tilesetMain = null;
        tilesetAlt = null;
        tileData = null;
        tileFlags = null;
    }

    /**
     * Linear search of specialTiles. createBuffer calls it with SwordGameCanvas.saveSlot to choose
     * which colour it sets.
     */
    private static boolean isSpecialTile(int value) {
        boolean found = false;

        for(int i = 0; i < specialTiles.length; ++i) {
            if (value == specialTiles[i]) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static int clampScrollX(int x) {
        return MathUtil.clamp(x, minScrollX, maxScrollX);
    }

    /**
     * After this, paintMap needs createBuffer, which loadMap runs, before the buffer exists again.
     */
    public static void releaseBuffers() {
        bufferGraphics = null;
        buffer = null;
        needsRedraw = false;
    }

    public static int clampScrollY(int y) {
        return MathUtil.clamp(y, minScrollY, maxScrollY);
    }

    /**
     * An existing buffer is reused and only reset, with a full redraw requested. Its size depends
     * on the fixed 360 by 640 screen, not on the map.
     */
    private static void createBuffer() {
        byte padding;
        if (buffer != null) {
            if (isSpecialTile(SwordGameCanvas.saveSlot)) {
                bufferGraphics.setColor(7909625);
            } else {
                bufferGraphics.setColor(0);
            }

            bufferGraphics.f(0, 0, bufferWidth, bufferHeight);
            needsRedraw = true;
        } else {
            int width = 360;
            int height = 640;
            // One extra tile plus padding up to a whole tile in each direction
            bufferWidth = width + tileWidth;
            // For 360 pixels with 16-pixel tiles, 360 % 16 = 8, so padding is 8 and bufferWidth is
            // 360 + 16 + 8 = 384.
            padding = (byte)(width % tileWidth == 0 ? 0 : tileWidth - width % tileWidth);
            bufferWidth += padding;
            bufferHeight = height + tileHeight;
            // 640 divides evenly by 16, so bufferHeight is 656.
            padding = (byte)(height % tileHeight == 0 ? 0 : tileHeight - height % tileHeight);
            bufferHeight += padding;
            buffer = p.o(bufferWidth, bufferHeight);
            bufferGraphics = buffer.jg();
            if (isSpecialTile(SwordGameCanvas.saveSlot)) {
                bufferGraphics.setColor(7909625);
            } else {
                bufferGraphics.setColor(0);
            }

            bufferGraphics.f(0, 0, bufferWidth, bufferHeight);
            needsRedraw = true;
        }

    }

    private static void computeBounds() {
        minScrollX = 0;
        minScrollY = 0;
        // The limit keeps the map's last pixel on screen. For example, 40 columns give 640 - 360 -
        // 1 = 279.
        maxScrollX = mapCols * tileSize - 360 - 1;
        maxScrollY = mapRows * tileSize - 640 - 1;
        // Maps smaller than the screen are centred and fixed in place
        if (mapCols * tileSize <= 360) {
            viewWidth = mapCols * 16;
            // For example, a 20-column map is 320 wide, so both limits become -(40 >> 1) = -20 and
            // the view is pinned there.
            maxScrollX = -(360 - viewWidth >> 1);
            minScrollX = maxScrollX;
            scrollX = maxScrollX;
            borderX = 1;
        } else {
            viewWidth = 360;
            borderX = 0;
        }

        if (mapRows * tileSize <= 640) {
            viewHeight = mapRows * 16;
            maxScrollY = -(640 - viewHeight >> 1);
            minScrollY = maxScrollY;
            scrollY = maxScrollY;
            borderY = 1;
        } else {
            viewHeight = 640;
            borderY = 0;
        }

    }

    /**
     * Used by setScroll so that both axes obey the current limits together.
     */
    private static void clampScroll() {
        scrollX = MathUtil.clamp(scrollX, minScrollX, maxScrollX);
        scrollY = MathUtil.clamp(scrollY, minScrollY, maxScrollY);
    }
}
