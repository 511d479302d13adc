/*
 * Runs ChatApplet.loadImage for a key on its own thread and then repaints every component that
 * requested that key. submit merges requests through the shared activeTasks table, so each key has
 * at most one load in flight. A second request for a key that is still loading only adds its
 * component to the existing task.
 */
import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

class BackgroundTask implements Runnable {
    private static Hashtable activeTasks;

    private final String taskKey;
    private final Vector components;
    private final ChatApplet client;

    public BackgroundTask(ChatApplet client, String key, Component component)
    {
        this.client = client;
        taskKey      = key;
        components   = new Vector();
        addComponent(component);
    }

    private final void addComponent(Component component)
    {
        if (!components.contains(component))
        {
            components.addElement(component);
        }
    }

    private final void startThread()
    {
        new Thread(this).start();
    }

    public void run()
    {
        try {
            client.loadImage(taskKey);
        } finally {
            // Because this is in finally, the key is removed even when loadImage throws, so the
            // next submit starts a fresh load. In that case the exception propagates and the
            // repaint below is skipped.
            synchronized (activeTasks)
            {
                activeTasks.remove(taskKey);
            }
        }

        ChatApplet.repaintAll(components);
    }


    public static void submit(ChatApplet client, String key, Component component)
    {
        boolean runTask = false;
        Object task = null;

        synchronized (activeTasks)
        {
            task = activeTasks.get(key);
            if (task != null)
            {
                ((BackgroundTask)task).addComponent(component);
            }
            else
            {
                task = new BackgroundTask(client, key, component);
                runTask = true;
                activeTasks.put(key, task);
            }
        }

        // Only the caller that created the task starts its thread, and it does so after releasing
        // the table lock.
        if (task != null && runTask)
        {
            ((BackgroundTask)task).startThread();
        }
    }

    static
    {
        activeTasks     = new Hashtable();
    }
}
