import java.awt.Dimension;
import java.awt.Panel;

/** Panel that asks its layout for a fixed size. */
public class SizedPanel extends Panel {

    public SizedPanel(Dimension size)
    {
        this.size = size;
    }

    public Dimension preferredSize()
    {
        return new Dimension(size);
    }

    private Dimension size;
}
