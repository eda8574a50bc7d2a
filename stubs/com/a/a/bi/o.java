package com.a.a.bi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for MIDP's Graphics (obfuscated name) drawing on an AWT Graphics2D: MIDP anchors,
 * a replacing clip, and image regions with the transforms 0 to 3 that the game uses.
 */
public class o {
    private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;

    private final Graphics2D g2;
    private l font = l.iM();

    /** A fresh state: full clip, colour 0, the default font. */
    o(Graphics2D g2, int width, int height) {
        this.g2 = g2;
        g2.setClip(0, 0, width, height);
        g2.setColor(Color.BLACK);
        g2.setFont(font.awtFont);
    }

    public void setColor(int rgb) {
        g2.setColor(new Color(rgb & 0xFFFFFF));
    }

    /** fillRect. */
    public void f(int x, int y, int w, int h) {
        g2.fillRect(x, y, w, h);
    }

    /** setClip. */
    public void g(int x, int y, int w, int h) {
        g2.setClip(x, y, w, h);
    }

    /** drawLine. */
    public void d(int x1, int y1, int x2, int y2) {
        g2.drawLine(x1, y1, x2, y2);
    }

    /** fillTriangle. */
    public void e(int x1, int y1, int x2, int y2, int x3, int y3) {
        g2.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    public void drawRect(int x, int y, int w, int h) {
        g2.drawRect(x, y, w, h);
    }

    /** setFont. */
    public void a(l f) {
        font = f;
        g2.setFont(f.awtFont);
    }

    /** drawString. */
    public void a(String s, int x, int y, int anchor) {
        int w = font.stringWidth(s);
        if ((anchor & HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & BASELINE) == 0) {
            // VCENTER is accepted for text here and centres it on the 16 px line, whereas MIDP
            // throws IllegalArgumentException for VCENTER in drawString.
            int top = (anchor & BOTTOM) != 0 ? y - l.HEIGHT : (anchor & VCENTER) != 0 ? y - l.HEIGHT / 2 : y;
            y = top + font.ascent();
        }
        g2.drawString(s, x, y);
    }

    /** drawChars. */
    public void a(char[] chars, int offset, int length, int x, int y, int anchor) {
        a(new String(chars, offset, length), x, y, anchor);
    }

    /** drawImage. */
    public void a(p img, int x, int y, int anchor) {
        a(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /**
     * drawRegion with transform 0 (none), 1 (vertical flip), 2 (mirror) or 3 (rotate 180); the
     * region is clipped to the image.
     */
    public void a(p img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if ((anchor & HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= h;
        }
        // Transforms 4 to 7 draw unrotated here, whereas MIDP rotates them by 90 or 270 degrees.
        boolean mirror = transform == 2 || transform == 3;
        boolean flip = transform == 1 || transform == 3;
        // A region reaching past the image is clipped here, whereas MIDP's drawRegion throws
        // IllegalArgumentException for it.
        int sx2 = Math.min(sx + w, img.getWidth());
        int sy2 = Math.min(sy + h, img.getHeight());
        int cx = Math.max(sx, 0);
        int cy = Math.max(sy, 0);
        if (cx >= sx2 || cy >= sy2) {
            return;
        }
        int dx1 = mirror ? x + (sx + w - sx2) : x + (cx - sx);
        int dy1 = flip ? y + (sy + h - sy2) : y + (cy - sy);
        int dx2 = dx1 + (sx2 - cx);
        int dy2 = dy1 + (sy2 - cy);
        g2.drawImage(img.image, mirror ? dx2 : dx1, flip ? dy2 : dy1, mirror ? dx1 : dx2, flip ? dy1 : dy2,
                cx, cy, sx2, sy2, null);
    }

    /** drawRGB; a scan length of 0 repeats the first row. */
    public void a(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage tile = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                tile.setRGB(col, row, rgb[offset + col + row * scan]);
            }
        }
        g2.drawImage(tile, x, y, null);
    }
}
