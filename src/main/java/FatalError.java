/**
 * Unchecked Error for unrecoverable failures; the no-argument form uses an empty message.
 */
public class FatalError extends Error {

    public FatalError() {
        super("");
    }

    public FatalError(String message) {
        super(message);
    }

}
