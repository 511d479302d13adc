import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * AWT rendering setters that hide the Graphics2D casts.
 */
public class RenderingUtil {
    /**
     * Apply SRC_OVER alpha composite at the given opacity (0..1) to the graphics.
     */
    public static void setAlpha(Graphics g, float alpha) {
        ((Graphics2D) g).setComposite(
            AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    /**
     * Toggle anti-aliasing for shape/line rendering.
     */
    public static void setAntialiasing(Graphics g, boolean on) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Toggle anti-aliasing for text glyphs specifically.
     */
    public static void setTextAntialiasing(Graphics g, boolean on) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Make the component unable to take keyboard focus.
     */
    public static void disableFocus(Component c) {
        // The component still gets mouse events; it is skipped when focus moves and cannot become
        // the keyboard focus owner.
        c.setFocusable(false);
    }
}
