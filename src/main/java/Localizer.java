/*
 * Reads localized data from bundled resource files into static arrays that the getters index
 * directly. loadLocaleMap reads the list of available locale codes with their display names.
 * loadLocale opens one locale's file, and readLocale fills the texts, prefix/suffix pairs,
 * per-group byte tables and strings, shared string arrays and a table of references into them, in
 * that fixed order. The getters need a locale loaded first, and getLocalizedPath compares
 * currentLocale, which must hold a code before "/title.png" is requested.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and accesses localized texts and other data.
 */
public final class Localizer {

    /**
     * Parallel to localeNames: the same index gives a locale code and its display name.
     */
    public static String[] localeCodes = null;

    public static String[] localeNames = null;

    public static String currentLocale = null;

    // the loaded texts
    private static String[] texts;

    // pairs of prefixes and suffixes.
    private static String[][] pairs;

    // byte tables read along with each group.
    private static byte[][] byteTables;

    // array of string-arrays, one per group
    private static String[][] groups;

    // array of string-arrays for menus etc.
    private static String[][] sharedStrings;

    // array of string-arrays referencing entries of sharedStrings
    private static String[][][] stringTable;

    // whether a locale file has been read completely
    private static boolean loaded = false;

    public static void loadLocaleMap() {

        try {

            InputStream in =
                    new Object().getClass().getResourceAsStream(
                            "/locale_names.txt");

            if (in == null) {
                throw new IOException("could not find file /locale_names.txt");
            }

            // The file is an int count followed by that many pairs of UTF strings, code first,
            // then name.
            DataInputStream str = new DataInputStream(in);

            // get the amount of locales in the file
            int locNum = str.readInt();

            localeCodes = new String[locNum];
            localeNames = new String[locNum];

            // go through all pairs and fill the two arrays
            for (int loc = 0; loc < locNum; ++loc) {

                localeCodes[loc] = str.readUTF();
                localeNames[loc] = str.readUTF();

            }

            // Cleared after every map load, so a locale has to be chosen again afterwards.
            currentLocale = null;
            str.close();

        } catch (IOException e) {
            // A missing file or a truncated list becomes an unchecked FatalError, so callers have
            // no checked exception to catch.
            throw new FatalError("Error while reading locale map infos : "
                    + e.getMessage());
        }

    }

    // no instances
    private Localizer() {
    }

    /**
     * get a text
     */
    public static final String getText(int textId) {

        // No bounds check, so an id outside the loaded texts throws
        // ArrayIndexOutOfBoundsException.
        return texts[textId];
    }

    public static final String getDecorated(int fmtId, String str) {

        // For example, if pair 1 held "[" and "]", getDecorated(1, "X") would return "[X]".
        return pairs[fmtId][0] + str + pairs[fmtId][1];
    }

    public static final String[] getTextArray(int id) {

        return sharedStrings[id];
    }

    public static final String getLocalizedPath(String filename) {

        String ret = filename;

        // Only the title image has per-locale versions; any other file name, or a locale outside
        // the five listed, is returned unchanged.
        if (ret.equals("/title.png")) {

            if (currentLocale.equals("de")) {
                ret = "/title_de.png";
            } else if (currentLocale.equals("it")) {
                ret = "/title_it.png";
            } else if (currentLocale.equals("fr")) {
                ret = "/title_fr.png";
            } else if (currentLocale.equals("en")) {
                ret = "/title_en.png";
            } else if (currentLocale.equals("es")) {
                ret = "/title_es.png";
            }

        }

        return ret;
    }

    /**
     * load locale :-)
     */
    public static void loadLocale(String locale) throws IOException {

        // Cleared first so that a read failing partway leaves loaded false, even though arrays
        // replaced before the failure stay replaced.
        loaded = false;

        // read locale file
        InputStream ins =
                locale.getClass().getResourceAsStream(
                        "/" + locale + ".tx2");

        if (ins == null) {
            throw new IOException("locale file \"/" + locale + ".tx2\" was not found!");
        }

        try {
            readLocale(new DataInputStream(ins));
        } finally {
            // Runs whether readLocale succeeds or throws, so the resource stream is closed in both
            // cases.
            ins.close();
        }
    }

    /**
     * Each section is a count followed by its items, and nothing marks where a section ends, so
     * the sections must be read in exactly this order.
     */
    private static void readLocale(DataInputStream inputStream)
            throws IOException {

        // load the texts array
        int numTexts = inputStream.readInt();
        texts = new String[numTexts];
        for (int i = 0; i < numTexts; i++) {
            texts[i] = inputStream.readUTF();
        }

        // load prefixes and suffixes
        int numPairs = inputStream.readInt();
        pairs = new String[numPairs][2];

        for (int i = 0; i < numPairs; i++) {
            pairs[i][0] = inputStream.readUTF(); // prefix
            pairs[i][1] = inputStream.readUTF(); // suffix
        }

        // read 'groups' array
        int numGroups = inputStream.readInt();

        groups = new String[numGroups][];
        byteTables = new byte[numGroups][];

        for (int gc = 0; gc < numGroups; gc++) {
            // Both counts in a group are single signed bytes, which limits each to 127 entries.
            byte bc = inputStream.readByte();

            byteTables[gc] = new byte[bc];

            for (int i = 0; i < bc; i++) {
                byteTables[gc][i] = inputStream.readByte();
            }

            byte stringCount = inputStream.readByte();

            groups[gc] = new String[stringCount];

            for (int i = 0; i < stringCount; i++) {
                groups[gc][i] = inputStream.readUTF();
            }
        }

        // read string arrays for menus etc...
        int groupCount = inputStream.readInt();

        sharedStrings = new String[groupCount][];

        for (int gc = 0; gc < groupCount; gc++) {

            short stringCount = inputStream.readShort();

            sharedStrings[gc] = new String[stringCount];

            for (int i = 0; i < stringCount; i++) {
                sharedStrings[gc][i] = inputStream.readUTF();
            }
        }

        // read table of references into the shared string arrays
        int ruleCount = inputStream.readInt();

        int subItem = 0;

        stringTable = new String[ruleCount][][];

        for (int r = 0; r < ruleCount; r++) {

            short vectorCount = inputStream.readShort();

            stringTable[r] = new String[vectorCount][];

            for (int i = 0; i < vectorCount; i++) {

                // Each entry is an index into sharedStrings, so that section must already be read;
                // the referenced array itself is stored, so several rules can point at the same
                // array.
                short index = inputStream.readShort();

                stringTable[r][i] = sharedStrings[index];
            }
        }

        // Set only after every section has been read.
        loaded = true;
    }
}
