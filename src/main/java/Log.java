import java.util.Vector;

/**
 * Class that is used for debugging. Logging is currently disabled.
 */
public class Log {

    // the logged messages. currently not used.
    private static Vector messages = new Vector(80);

    // debug flag, whether anything in this class does something
    public static boolean enabled = false;

    /**
     * Does nothing; callers pay only for building the message string.
     */
    public static void log(String str) {
    }

}
