package unnamed;

/** Thrown when a cipher cannot finish its data, e.g. on a bad padding. */
public class CipherException extends Exception {

    public CipherException(String message) {
        super(message);
    }
}
