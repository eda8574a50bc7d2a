package com.a.a.bi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.enhance.MIDPHelper;

/** Stand-in for MIDP's Image (obfuscated name) wrapping a BufferedImage. */
public class p {
    final BufferedImage image;

    private p(BufferedImage image) {
        this.image = image;
    }

    /** createImage(width, height): a mutable image filled with white. */
    public static p o(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, w, h);
        g2.dispose();
        return new p(img);
    }

    /** createImage(name): the PNG at that path on the class path. */
    public static p createImage(String path) throws IOException {
        try (InputStream in = MIDPHelper.d(String.class, path)) {
            BufferedImage img = ImageIO.read(in);
            if (img == null) {
                throw new IOException("not an image: " + path);
            }
            return new p(img);
        }
    }

    /** getGraphics(): the state of each Graphics lasts as long as the caller keeps it. */
    public o jg() {
        return new o(image.createGraphics(), image.getWidth(), image.getHeight());
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
