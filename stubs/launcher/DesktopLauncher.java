package launcher;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.a.a.bi.c;
import com.a.a.bi.j;
import com.a.a.bi.k;

/**
 * Stand-in for the host that runs a MIDlet on the desktop: creates the MIDlet class named on the
 * command line (default {@code Midlet}), calls startApp and shows the current canvas in a 360x640
 * window. Keys: arrows -1..-4, Enter -5, F1 -6, F2 and Esc -7, digits, '*' and '#' as typed; the
 * mouse gives pointer presses and releases; iconify and restore give hideNotify and showNotify;
 * closing the window calls destroyApp(true), and notifyDestroyed ends the program.
 */
public class DesktopLauncher {
    public static void main(String[] args) throws Exception {
        MIDlet midlet = (MIDlet) Class.forName(args.length > 0 ? args[0] : "Midlet").getDeclaredConstructor().newInstance();
        midlet.setOnDestroyed(() -> System.exit(0));
        midlet.startApp();
        j display = j.a(midlet);
        SwingUtilities.invokeLater(() -> show(midlet, display));
    }

    /** The key code a MIDP phone gives for a key, 0 for none. */
    static int keyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP: return -1;
        case KeyEvent.VK_DOWN: return -2;
        case KeyEvent.VK_LEFT: return -3;
        case KeyEvent.VK_RIGHT: return -4;
        case KeyEvent.VK_ENTER: return -5;
        case KeyEvent.VK_F1: return -6;
        case KeyEvent.VK_F2:
        case KeyEvent.VK_ESCAPE: return -7;
        default:
            char ch = e.getKeyChar();
            return (ch >= '0' && ch <= '9') || ch == '*' || ch == '#' ? ch : 0;
        }
    }

    private static void show(MIDlet midlet, j display) {
        JFrame window = new JFrame("MIDlet");
        JPanel screen = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                k current = display.current();
                if (current instanceof c) {
                    BufferedImage frame = ((c) current).frame();
                    synchronized (frame) {
                        g.drawImage(frame, 0, 0, null);
                    }
                }
            }
        };
        screen.setPreferredSize(new Dimension(c.WIDTH, c.HEIGHT));
        screen.setFocusable(true);
        screen.setFocusTraversalKeysEnabled(false);
        screen.addKeyListener(new KeyAdapter() {
            private final java.util.Map<Integer, Integer> held = new java.util.HashMap<>();

            @Override
            public void keyPressed(KeyEvent e) {
                int code = keyCode(e);
                // Auto-repeat presses of a held key are dropped, so holding a key gives one
                // keyPressed and never keyRepeated, which MIDP defines for a held key.
                if (code != 0 && canvas(display) != null && held.put(e.getKeyCode(), code) == null) {
                    canvas(display).keyPressed(code);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                Integer code = held.remove(e.getKeyCode());
                if (code != null && canvas(display) != null) {
                    canvas(display).keyReleased(code);
                }
            }
        });
        // Only presses and releases reach the canvas, so mouse drags never give pointerDragged,
        // which MIDP defines for a pointer that moves while down.
        screen.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (canvas(display) != null) {
                    canvas(display).pointerPressed(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (canvas(display) != null) {
                    canvas(display).pointerReleased(e.getX(), e.getY());
                }
            }
        });
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                // Iconifying only calls hideNotify, and pauseApp is never called in this launcher.
                if (canvas(display) != null) {
                    canvas(display).hideNotify();
                }
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                if (canvas(display) != null) {
                    canvas(display).showNotify();
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // The window stays open unless destroyApp calls notifyDestroyed, since the default
                // close operation does nothing.
                midlet.destroyApp(true);
            }
        });
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.setResizable(false);
        window.add(screen);
        window.pack();
        window.setVisible(true);
        screen.requestFocusInWindow();
        new Timer(40, e -> screen.repaint()).start();
    }

    private static c canvas(j display) {
        k current = display.current();
        return current instanceof c ? (c) current : null;
    }
}
