package com.a.a.bi;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for MIDP's Canvas (obfuscated name) on java.awt: a 360x640 back buffer that
 * repaint() + serviceRepaints() paint synchronously, and the input and visibility callbacks that
 * the host (the desktop launcher or the Android wrapper stand-in) delivers.
 */
public abstract class c extends k {
    public static final int WIDTH = 360;
    public static final int HEIGHT = 640;

    private final BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private boolean repaintPending;

    protected c() {
    }

    public void setFullScreenMode(boolean mode) {
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public final void repaint() {
        repaintPending = true;
    }

    /** Paints a pending repaint into the back buffer before it returns. */
    public final void serviceRepaints() {
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        synchronized (frame) {
            Graphics2D g2 = frame.createGraphics();
            try {
                paint(new o(g2, WIDTH, HEIGHT));
            } finally {
                g2.dispose();
            }
        }
    }

    /** The last painted frame; hosts read it while holding its lock. */
    public BufferedImage frame() {
        return frame;
    }

    public abstract void paint(o g);

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void showNotify() {
    }

    public void hideNotify() {
    }
}
