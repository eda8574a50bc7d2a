package com.a.a.bi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * Stand-in for MIDP's Font (obfuscated name): an AWT CJK font (WenQuanYi Zen Hei from Debian's
 * fonts-wqy-zenhei, else AWT's Dialog) whose line height is 16 px, as the game's layout assumes.
 */
public class l {
    public static final int HEIGHT = 16;
    private static final l DEFAULT = new l(new Font("WenQuanYi Zen Hei", Font.PLAIN, HEIGHT));

    final Font awtFont;
    private final FontMetrics metrics;

    private l(Font awtFont) {
        this.awtFont = awtFont;
        this.metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awtFont);
    }

    /** getDefaultFont(). */
    public static l iM() {
        return DEFAULT;
    }

    /** getFont(face, style, size): the game asks for one font only. */
    public static l f(int face, int style, int size) {
        return DEFAULT;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /** charWidth(char). */
    public int b(char ch) {
        return metrics.charWidth(ch);
    }

    /** charsWidth(char[], offset, length). */
    public int a(char[] chars, int offset, int length) {
        return metrics.charsWidth(chars, offset, length);
    }

    int stringWidth(String s) {
        return metrics.stringWidth(s);
    }

    int ascent() {
        return metrics.getAscent();
    }
}
