/**
 * Builds the list of menu captions from localized strings each time it is called, so a language
 * change or a new customLabel shows up on the next call. The captions sit at fixed positions in
 * the array, and several positions repeat the same text id. The final entry is the custom label
 * converted by BitmapFont.toUpperAccented when one is set, and otherwise a localized default.
 */
public class MenuLabels {

    /**
     * Null selects the localized default for the final menu entry; any other value replaces it in
     * upper case.
     */
    public static String customLabel = null;

    /**
     * Returns a new array on every call, so callers may change it. Callers read entries by
     * position, so adding or removing an entry moves every later caption.
     */
    public static String[] getMenuItems() {
        return new String[]{
                Localizer.getText(105),
                Localizer.getText(106),
                Localizer.getText(107),
                Localizer.getText(108),
                Localizer.getText(17),
                Localizer.getText(12),
                Localizer.getText(20),
                Localizer.getText(20),
                Localizer.getText(20),
                Localizer.getText(20),
                Localizer.getText(109),
                Localizer.getText(110),
                Localizer.getText(111),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(39),
                Localizer.getText(112),
                Localizer.getText(113),
                Localizer.getText(114),
                Localizer.getText(115),
                Localizer.getText(110),
                Localizer.getText(111),
                Localizer.getText(116),
                Localizer.getText(117),
                Localizer.getText(13),
                Localizer.getText(16),
                Localizer.getText(15),
                Localizer.getText(118),
                Localizer.getText(119),
                Localizer.getText(120),
                Localizer.getText(1),
                Localizer.getText(3),
                Localizer.getText(7),
                Localizer.getText(9),
                Localizer.getText(10),
                Localizer.getText(11),
                Localizer.getText(14),
                Localizer.getText(121),
                Localizer.getText(122),
                Localizer.getText(8),
                Localizer.getText(6),
                Localizer.getText(123),
                Localizer.getText(124),
                customLabel != null ?
                        BitmapFont.toUpperAccented(customLabel) :
                        Localizer.getText(2)
        };
    }
}
