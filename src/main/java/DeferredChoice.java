/*
 * Queues items for an AWT Choice and adds them in time-limited batches, so a long list can be
 * filled across several calls.
 */
import java.awt.Choice;
import java.awt.Dimension;
import java.util.Vector;

public class DeferredChoice extends Choice {

    public void addPendingItem(String item)
    {
        pendingItems.addElement(item);
    }

    public Dimension preferredSize()
    {
        Dimension result = super.preferredSize();
        result.width = 20;
        return result;
    }

    /**
     * Adds queued items for up to about 250 ms per call and returns true while some remain. The
     * caller keeps calling until it returns false.
     */
    public boolean drainPendingItems()
    {
        long time = System.currentTimeMillis();
        while (!pendingItems.isEmpty() && System.currentTimeMillis() - time < 250L)
        {
            super.addItem((String)pendingItems.elementAt(0));
            pendingItems.removeElementAt(0);
        }

        if (pendingItems.isEmpty())
        {
            pendingItems = new Vector(1);
        }

        return !pendingItems.isEmpty();
    }

    private Vector pendingItems = new Vector(1);
}
