import java.awt.Color;
import java.awt.Graphics;

/**
 * Pulsing strip drawn under flagged list rows: its brightness runs between a low and a high
 * value over a period, scaled by the level.
 */
public class BlinkTimer {

    public BlinkTimer(int period, int high, int low, int height)
    {
        this.period = period;
        this.high = high;
        this.low = low;
        this.height = height;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void draw(Graphics g, int x, int y, int width)
    {
        int span = high - low;
        int phase = (int) (System.currentTimeMillis() % period * 2 * span / period);
        int v = (low + (phase <= span ? phase : 2 * span - phase)) * level / 255;
        g.setColor(new Color(255, Math.min(v, 255), 0));
        g.fillRect(x, y, width, height);
    }

    public int getHeight()
    {
        return height;
    }

    private int period;
    private int high;
    private int low;
    private int height;
    private int level = 255;
}
