/*
 * Declares a single callback that receives AWT events to process.
 */
import java.awt.AWTEvent;

public abstract interface EventProcessor {

    public abstract void processEvent(AWTEvent event);
}
