import java.awt.*;
import java.util.Vector;

// SKELETON: to be filled in
public class ChartPanel extends Panel {
    public TextCanvas canvas = new TextCanvas();
    public Scrollbar scrollbar = new Scrollbar();
    public String labelPrefix, greenCode, blueCode;
    public Color lightColor;
    public boolean clickable;
    public int itemHeight;
    public Font font;
    public boolean repaintNeeded;
    public static Vector instances = new Vector();
    public static Font defaultFont = new Font("Dialog", 0, 1);

    public ChartPanel(ChatApplet app, int a, int b, boolean c, boolean d, boolean e) {}
    public void attachTo(Frame f) {}
    public void setDimensions(int w, int h) {}
    public Dimension getDimensions() { return new Dimension(0, 0); }
    public void setStateFlags(boolean a, boolean b, boolean c, boolean d) {}
    public void writeMarkup(String s, boolean a, boolean b) {}
    public void addLine(String s) {}
    public void clearText() {}
    public void clearItems() {}
    public void freeze() {}
    public void setTextColor(Color c) {}
    public Color getTextColor() { return Color.black; }
    public void setPanelBackground(Color c) {}
    public Color getPanelBackground() { return Color.white; }
    public void setShadowColor(Color c) {}
    public void setHideSelection(boolean b) {}
    public void setPrefixSuffix(String a, String b) {}
    public void showPopup(String id) {}
    public void setActive2(boolean b) {}
    public void requestRelayout() {}
    public Color applyImageNamed(String name, Image img, int opacity) { return null; }
    public String getImageName() { return ""; }
    public void updateBlink(boolean a, boolean b) {}
    public void setLineLimit(int n) {}
    public int getLineLimit() { return 0; }

    public static Color colorByCode(String code) { return Color.black; }
    public static Color parseColor(TypedRecord r) { return Color.black; }
    public static boolean isEscapedAt(String s, int i) { return false; }
    public static String unescapeSpecial(String s) { return s; }
    public static String insertAt(String s, String ins, int pos) { return s.substring(0, pos) + ins + s.substring(pos); }
    public static String replaceAllFrom(String s, String a, String b) { return s; }
    public static Font getStyledFont(boolean b, boolean i, int size) { return new Font("Dialog", 0, size); }
    public static Font getFont(int a, int b, int size) { return getStyledFont(false, false, size); }
    public static Object[] getFontData(Font f) { return null; }
    public static void fillGradient(Graphics g, int x, int y, int w, int h, Color[] c) {}
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, Color a, Color b) {}
    public static void fillGradientVertical(Graphics g, int w, int h, Color a, Color b) {}
    public static void fillGradientBands(Graphics g, int a, int b, int c, int d, int e, int f, Color t, Color u) {}
    public static boolean paintFade(Graphics g, int x, int y, int w, int h, Color c, float f) { return false; }
    public static Color invertColor(Color c) { return c; }
    public static int easeToward(int t, int c) { return t; }

    public class TextCanvas extends Component {
        public void applyFont(ChatApplet app, boolean b, boolean i, int size) {}
        public void clear() {}
    }
}
