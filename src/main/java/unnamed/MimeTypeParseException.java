package unnamed;

/**
 * Thrown by MimeType when a text is not of the form type/subtype.
 */
public class MimeTypeParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public MimeTypeParseException(String message) {
        super(message);
    }
}
