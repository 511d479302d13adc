import java.awt.Color;

/** Palettes of the countdown bar (ClickSurface): normal, then two that alternate near the end. */
public class DisplayColor {

    public static Color[] pastelOrnament = LabelButton.createPalette(new Color(196, 232, 196), new Color(64, 140, 64), new Color(24, 80, 24));

    public static Color[] pastelFlash = LabelButton.pinkPalette;

    public static Color[] pastelAlert = LabelButton.redPalette;
}
