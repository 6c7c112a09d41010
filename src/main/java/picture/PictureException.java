package picture;

/**
 * Exception, die bei Bild-Operationen auftreten kann.
 */

public class PictureException extends Exception {
    /**
     * Signals a failed picture operation; the optional message is passed unchanged to Exception.
     */
    public PictureException() {
        super();
    }
    public PictureException(String s) {
        super(s);
    }
}
