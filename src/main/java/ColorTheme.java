/*
 * Holds the colors and title settings of a display theme. The constructor gives most fields
 * built-in palettes and fixed colors. load then replaces them with values read from nested records
 * of a TypedRecord: four-color palettes come through parsePalette, single colors through
 * ChartPanel.parseColor, and lighter and darker palettes are derived from a loaded one with
 * LabelButton.shiftPalette. applyOverrides separately replaces the plain and alt palettes, and the
 * getters hand out whatever the latest of these calls stored.
 */
import java.awt.Color;

/**
 * Color theme with default palettes that can be loaded from a TypedRecord.
**/
public class ColorTheme {

	// ********************************************************************

	private String themeName;

	/**
	 * Four-color palettes. load fills each through parsePalette, so each holds exactly four
	 * entries in key order, while the defaults point at the shared static arrays below.
	 */
	private Color[] bodyColors;
	private Color[] accentColors;
	private Color[] altColors;
	private Color[] baseColors;

	/**
	 * Single colors that load takes from the selected color scheme record.
	 */
	private Color focusColor;
	private Color textColor;
	private Color shadowColor;

	// ********************************************************************

	private static final Color[] greenColors = {
		new Color(0x18, 0x64, 0x00), Color.white, new Color(0xBE, 0xD2, 0xB7), new Color(0x40, 0x80, 0x2C)
	};


	/**
	 * Defaults that resetDefaults assigns to the body, alt and accent palettes. They are shared by
	 * every instance still using defaults.
	 */
	private static final Color[] orangeColors = {
		new Color(0xCD, 0x6E, 0x02), Color.white, new Color(0xFF, 0xB7, 0x03), new Color(0xE2, 0x78, 0x00)
	};

	private static final Color[] yellowColors = {
		new Color(0xE6, 0xB9, 0x01), new Color(0xFE, 0xFF, 0xED), new Color(0xE9, 0xCF, 0x00), new Color(0xBE, 0x8A, 0x00)
	};

    private static final Color[] redColors = {
		new Color(0xE2, 0x00, 0x18), Color.white, new Color(0xF6, 0xB7, 0xBF), new Color(0xE6, 0x2C, 0x41)
	};


	/**
	 * whiteColor and whiteAltColor are both Color.white but feed different fields.
	 */
	private static final Color whiteColor = Color.white;
	private static final Color blackColor = Color.black;
	private static final Color darkGrayColor = Color.darkGray;
    private static final Color whiteAltColor = Color.white;

	// ********************************************************************

    private Color[] pressedColors;
	private Color[] pressedBorderColors;
	/**
	 * load derives focusedColors from pressedColors.
	 */
	private Color[] focusedColors;
	private Color[] focusedBorderColors;

	// ********************************************************************

	private Color disabledColor;

	// ********************************************************************

	private Color[] hoverColors;
	/**
	 * title, transparent and titleColor come from the title section read by load; resetDefaults
	 * sets title to null and transparent to false.
	 */
	private String title;
	private boolean transparent;
	private Color borderColor;
	private Color titleColor;
	private Color selectionColor;
	private Color backgroundColor;

	/**
	 * Only load assigns this and resetDefaults leaves it alone, so a new theme keeps this
	 * initializer's null.
	 */
	private String customName = null;



    // ********************************************************************

	private Color[] plainColors = LabelButton.darkGreyPalette;
	/**
	 * Plain and alt palettes start as LabelButton's grey palettes and change only through
	 * applyOverrides.
	 */
	private Color[] plainBaseColors = LabelButton.greyPalette;
	private Color[] plainLightColors = LabelButton.lightGreyPalette;
	private Color[] plainDarkColors = LabelButton.reversedGreyPalette;

	// ********************************************************************

	private Color[] altBaseColors = LabelButton.greyPalette;
	private Color[] altLightColors = LabelButton.lightGreyPalette;
	private Color[] altDarkColors = LabelButton.reversedGreyPalette;



	// ********************************************************************


    /**
     * Loads the theme from a record. If the title section can't be read,
	 * its values fall back to defaults.
    **/
    public void load(TypedRecord record) {

		// A missing record makes the next chained call fail with a NullPointerException, leaving
		// fields set earlier in this method already replaced.
		TypedRecord prefsRecord = record.getRecord(StringTable.getString(737));

		// Selected User Theme
		TypedRecord selectedTheme = prefsRecord.getRecord(StringTable.getString(755));
		themeName = selectedTheme.getString(StringTable.getString(599));

		// Accent Color
		accentColors = parsePalette(prefsRecord.getRecord(StringTable.getString(768)));

		// Body Color
		bodyColors = parsePalette(prefsRecord.getRecord(StringTable.getString(783)));

		// AltColor
		altColors = parsePalette(prefsRecord.getRecord(StringTable.getString(803)));

		// BaseColor
		baseColors = parsePalette(prefsRecord.getRecord(StringTable.getString(816)));

        // The color scheme record is read from the top-level record, not from the preferences
        // record.
        TypedRecord selectedColorScheme = record.getRecord(StringTable.getString(830));

		// Selected Colors
		focusColor = ChartPanel.parseColor(selectedColorScheme.getRecord(StringTable.getString(850)));
		textColor = ChartPanel.parseColor(selectedColorScheme.getRecord(StringTable.getString(861)));
		shadowColor = ChartPanel.parseColor(selectedColorScheme.getRecord(StringTable.getString(878)));
		borderColor = ChartPanel.parseColor(selectedColorScheme.getRecord(StringTable.getString(903)));

		// Title
		try {
			// Any exception from these four reads lands in the catch, such as a missing record or
			// a missing boolean failing to unbox. The catch then overwrites all four fields,
			// including any already read here.
			title = selectedColorScheme.getRecord(StringTable.getString(922)).getString(StringTable.getString(599));
			transparent = selectedColorScheme.getBoolean(StringTable.getString(950));
			customName = selectedColorScheme.getString(StringTable.getString(971));
			// Read from the top-level record, under the same key that names backgroundColor in the
			// button record.
			titleColor = ChartPanel.parseColor(record.getRecord(StringTable.getString(992)));
		}
		// Defaults when the title section can't be read
		catch (Exception e) {
			// These fallbacks differ from resetDefaults: title gets a string and transparent
			// becomes true.
			title = StringTable.getString(1005);
			transparent = true;
			customName = null;
			titleColor = Color.white;
		}


		TypedRecord buttonRecord = record.getRecord(StringTable.getString(1024));
		// Keys are reused across records: this one also names focusColor in the color scheme
		// record.
		selectionColor = ChartPanel.parseColor(buttonRecord.getRecord(StringTable.getString(850)));
		backgroundColor = ChartPanel.parseColor(buttonRecord.getRecord(StringTable.getString(992)));

		// The whole button record is passed as the palette record. The focused and border palettes
		// are derived from the result with offsets 20 and -15, so they must come after this line.
		pressedColors = LabelButton.loadPalette(buttonRecord);

		focusedColors = LabelButton.shiftPalette(pressedColors, 20);
		pressedBorderColors = LabelButton.shiftPalette(pressedColors, -15);

		TypedRecord componentRecord = record.getRecord(StringTable.getString(1047));
		disabledColor = ChartPanel.parseColor(componentRecord.getRecord(StringTable.getString(861)));
		// Unlike pressedColors, hover colors come from a sub-record of the component record.
		hoverColors = LabelButton.loadPalette(componentRecord.getRecord(StringTable.getString(1066)));

	} // load()


	public ColorTheme() {
		// Gives the palettes and colors values, so the getters return them even if load is never
		// called.
		resetDefaults();
	} // ColorTheme()


	private final void resetDefaults() {

		themeName = StringTable.getString(718);

		// These assign the shared static arrays themselves, not copies.
		accentColors = redColors;
		bodyColors = orangeColors;
		altColors = yellowColors;
		baseColors = greenColors;

		borderColor = ColorTheme.whiteColor;
		focusColor = ColorTheme.whiteColor;
		selectionColor = ColorTheme.whiteColor;
		textColor = ColorTheme.blackColor;
		shadowColor = ColorTheme.darkGrayColor;
		backgroundColor = ColorTheme.whiteAltColor;

		pressedColors = LabelButton.greyPalette;
		focusedColors = LabelButton.lightGreyPalette;
		pressedBorderColors = LabelButton.reversedGreyPalette;
		hoverColors = LabelButton.lightGreyPalette; //same as focusedColors

		disabledColor = Color.lightGray;

		title = null;
		transparent = false;

		// Must follow the backgroundColor assignment, because it copies that field's current
		// value.
		titleColor = backgroundColor;


	} // resetDefaults()


	public static ColorTheme create() {
		// No load is applied, so the result holds only the defaults.
		return new ColorTheme();
	} // create()


	// Basic get methods

	public Color[] getBodyColors() {
		// Returns the stored array itself. A caller writing into it changes this theme and, while
		// defaults are in use, the shared static palette.
		return bodyColors;
	} // getBodyColors()


	public Color[] getAccentColors() {
		return accentColors;
	} // getAccentColors()


	public Color[] getBaseColors() {
		return baseColors;
	} // getBaseColors()


	public Color[] getAltColors() {
		return altColors;
	} // getAltColors()


	public String getThemeName() {
		return themeName;
	} // getThemeName()


	public Color getTextColor() {
		return textColor;
	} // getTextColor()


	public Color getFocusColor() {
		return focusColor;
	} // getFocusColor()


	public Color getShadowColor() {
		return shadowColor;
	} // getShadowColor()


	public Color getDisabledColor() {
		return disabledColor;
	} // getDisabledColor()

	// Reads the four colors of a palette record.
	public static Color[] parsePalette(TypedRecord record) {
		// The palette sits one level down, in a sub-record of the given record. The four keys fix
		// the array order, so index 0 always comes from the first key.
		TypedRecord colorPalette = record.getRecord(StringTable.getString(655));

		Color[] colors = {
			ChartPanel.parseColor(colorPalette.getRecord(StringTable.getString(670))),
			ChartPanel.parseColor(colorPalette.getRecord(StringTable.getString(684))),
			ChartPanel.parseColor(colorPalette.getRecord(StringTable.getString(694))),
			ChartPanel.parseColor(colorPalette.getRecord(StringTable.getString(704)))
		};

		return colors;

	} // parsePalette()


    public Color[] getHoverColors() {
		return hoverColors;
	} // getHoverColors()


    public Color[] getPressedColors() {
		return pressedColors;
	} // getPressedColors()


	public Color[] getFocusedColors() {
		return focusedColors;
	} // getFocusedColors()


    public Color[] getPressedBorderColors() {
		return pressedBorderColors;
	} // getPressedBorderColors()


	public Color getTitleColor() {
		return titleColor;
	} // getTitleColor()


	public String getTitle() {
		return title;
	} // getTitle()


	public boolean isTransparent() {
		return transparent;
	} // isTransparent()


	/**
	 * Reads three sub-records of themeRecord. The light and dark variants are recomputed from each
	 * base palette with the same +20 and -15 offsets used in load, while plainColors is loaded on
	 * its own.
	 */
	public void applyOverrides(TypedRecord themeRecord) {
		// plain palettes

        plainBaseColors = LabelButton.loadPalette(themeRecord.getRecord(StringTable.getString(619)));
		// Must follow the plainBaseColors assignment, because shifting reads it.
		plainLightColors = LabelButton.shiftPalette(plainBaseColors, 20);
		plainDarkColors = LabelButton.shiftPalette(plainBaseColors, -15);

		plainColors = LabelButton.loadPalette(themeRecord.getRecord(StringTable.getString(632)));


		// alt palettes
		altBaseColors = LabelButton.loadPalette(themeRecord.getRecord(StringTable.getString(642)));
		altLightColors = LabelButton.shiftPalette(altBaseColors, 20);
		altDarkColors = LabelButton.shiftPalette(altBaseColors, -15);

	} // applyOverrides()


	// Alt Palette
	public Color[] getAltLightColors() {
		return altLightColors;
	} // getAltLightColors()


	public Color[] getAltBaseColors() {
		return altBaseColors;
	} // getAltBaseColors()


	public Color[] getAltDarkColors() {
		return altDarkColors;
	} // getAltDarkColors()



	// Plain Palette
	public Color[] getPlainColors() {
		return plainColors;
	} // getPlainColors()


	public Color[] getPlainBaseColors() {
		return plainBaseColors;
	} // getPlainBaseColors()


	public Color[] getPlainLightColors() {
		return plainLightColors;
	} // getPlainLightColors()


	public Color[] getPlainDarkColors() {
		return plainDarkColors;
	} // getPlainDarkColors()


    /**
	 * Decodes a scrambled string: each char minus one, xor its index.
	**/
    public static String unscramble(String obscured) {
        // toCharArray returns a new array, so the caller's string is unchanged.
        char[] chars = obscured.toCharArray();
        int chars_length = chars.length;

        // An alias, not a copy: changes made through it land in chars.
        char[] chars_ele = chars;
        int i = chars_length;
        int k = 0;

        // Runs once per character; a zero-length input skips the loop.
        while (k != i) {
            // Subtraction binds tighter than xor, and k++ yields the current index before
            // advancing. A char of value 100 at index 3 becomes 99 ^ 3 = 96. The char cast keeps
            // the low 16 bits, so char 0 at index k becomes 0xFFFF ^ k.
            chars_ele[k] = (char) (chars_ele[k] - 1 ^ k++);
        } // while

        chars = chars_ele;


        // intern returns the pooled instance, so equal results share one String object.
        return String.valueOf(chars).intern();

    } // unscramble()


}
