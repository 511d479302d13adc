/**
 * A daemon thread, started by its own constructor, that repeatedly calls ChatApplet.tick or
 * UpdateTask.execute with a fixed argument. Between calls it waits for the delay the callback
 * leaves in delta[0]: 300 ms unless changed, never under 4 ms. wake ends the wait early. Setting
 * stopRequested ends the loop at its next check, and exceptions from the callback are logged
 * without stopping it.
 */
public class UpdateThread extends Thread
{
    public UpdateThread(ChatApplet owner_, Object arg_)
    {
        arg = arg_;
        owner = owner_;
        setDaemon(true);
        start();
    }

    public UpdateThread(UpdateTask task_, Object arg_)
    {
        arg = arg_;
        task = task_;
        setDaemon(true);
        start();
    }

    public void run()
    {
        long[] delta = new long[1];

        while (!stopRequested)
        {
            // The callback may change delta[0] to set the wait before the next call.
            delta[0] = 300;

            try
            {
                if (owner != null)
                {
                    owner.tick(arg, delta);
                }
                else if (task != null)
                {
                    task.execute(arg, delta);
                }
            }
            catch (Exception x)
            {
                ChatApplet.log(StringTable.getString(10407) + x);
                x.printStackTrace();
            }

            // Example: a callback that sets delta[0] to 0 still waits 4 ms, so the loop cannot
            // spin.
            if (delta[0] < 4)
            {
                delta[0] = 4;
            }

            try
            {
                synchronized (lock)
                {
                    lock.wait(delta[0]);
                }
            }
            catch (InterruptedException x)
            {
            }
        }

        owner = null;
        task = null;
    }

    public void wake()
    {
        synchronized (lock)
        {
            lock.notify();
        }
    }

    public boolean stopRequested = false;

    private ChatApplet owner;
    private UpdateTask task;
    private Object arg;
    private Object lock = new Object();
}
