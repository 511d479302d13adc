/*
 * Lays components out top to bottom at the container's full inner width, stacking preferred
 * heights until the bottom inset is reached. preferredLayoutSize and minimumLayoutSize both report
 * the widest preferred width and the summed preferred heights, plus insets.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks a container's components from the top: each but the last gets its preferred
 * height, the last one fills what is left.
 */
public class StackLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component c) {
    }

    public void removeLayoutComponent(Component c) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Dimension result = new Dimension(0, 0);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Dimension d = parent.getComponent(i).getPreferredSize();
            result.width = Math.max(result.width, d.width);
            result.height += d.height;
        }
        Insets in = parent.getInsets();
        result.width += in.left + in.right;
        result.height += in.top + in.bottom;
        return result;
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right;
        int bottom = parent.getHeight() - in.bottom;
        int y = in.top;
        int n = parent.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = parent.getComponent(i);
            // Heights are clipped to the space left, and the last component takes all the rest: in
            // 100 pixels with preferred heights 30 and 50, they get 30 and 70; if the first wanted
            // 120, it gets 100 and the last 0.
            int h = i == n - 1 ? bottom - y : Math.min(c.getPreferredSize().height, bottom - y);
            c.setBounds(in.left, y, width, Math.max(h, 0));
            y += h;
        }
    }
}
