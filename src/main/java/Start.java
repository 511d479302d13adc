/**
 * Applet entry point that maps the applet lifecycle onto ChatApplet: init starts it, start and
 * stop control its worker, and destroy saves state. The other methods forward login, window and
 * advert calls to it.
 */
public class Start extends ChatApplet {

    public Start()
    {
        super(null, 0);
    }

    public boolean hasActiveGroups()
    {
        return super.hasWindows();
    }

    public void tryAutoLogin(String login, String password)
    {
        super.requestLogin(login, password);
    }

    public void init()
    {
        startApplet();
    }

    public void start()
    {
        restartWorker();
    }

    public void stop()
    {
        stopWorker();
    }

    public void destroy()
    {
        saveState();
    }

    public void receiveAdvertAsync(String url, String click)
    {
        setAdvert(url, click);
    }
}
