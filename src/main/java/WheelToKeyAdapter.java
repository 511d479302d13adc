/*
 * Turns mouse-wheel movement into synthetic key presses sent to a KeyListener, so a component that
 * already handles arrow and page keys also scrolls with the wheel.
 */
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class WheelToKeyAdapter implements MouseWheelListener
{
    public WheelToKeyAdapter(KeyListener keyTarget_)
    {
        keyTarget = keyTarget_;
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        int keyCode;
        int units = 1;
        int dir = e.getWheelRotation();

        // Unit scrolling sends one Up or Down press per unit; for example, getUnitsToScroll of -3
        // gives three VK_UP presses. Block scrolling sends a single Page Up or Page Down.
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
        {
            keyCode = (dir < 0) ? KeyEvent.VK_UP : KeyEvent.VK_DOWN;
            units = e.getUnitsToScroll();

            if (units < 0)
            {
                units = -units;
            }
        }
        else
        {
            keyCode = (dir < 0) ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN;
        }

        for (int i = 0; i < units; ++i)
        {
            KeyEvent k =
                new KeyEvent(
                    (Component)e.getSource(), 838383, e.getWhen(), e.getModifiers(), keyCode);
            // Each event goes straight to keyPressed instead of through AWT dispatch, so no other
            // key listeners see it.
            keyTarget.keyPressed(k);
        }

        e.consume();
    }

    public static void install(Component eventComponent, KeyListener keyTarget_)
    {
        eventComponent.addMouseWheelListener(new WheelToKeyAdapter(keyTarget_));
    }

    private KeyListener keyTarget;
}
