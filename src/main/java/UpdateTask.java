/**
 * Periodic job driven by an UpdateThread.
 */
public interface UpdateTask
{
    /** Runs one step; delta[0] is preset to 300 and sets the wait in ms before the next step. */
    void execute(Object arg, long[] delta);
}
