package unnamed;

import java.util.Locale;

/**
 * A MIME type read as primary type and subtype; parameters after ';' are ignored. Both parts are
 * compared without regard to case.
 */
public class MimeType {

    private final String primaryType;
    private final String subType;

    public MimeType(String rawData) throws MimeTypeParseException {
        String[] parts = rawData.split(";", 2)[0].trim().toLowerCase(Locale.ENGLISH).split("/", -1);
        if (parts.length != 2 || !isToken(parts[0]) || !isToken(parts[1])) {
            throw new MimeTypeParseException("Invalid MIME type: " + rawData);
        }
        this.primaryType = parts[0];
        this.subType = parts[1];
    }

    private static boolean isToken(String s) {
        return s.matches("[a-z0-9!#$&^_.+*-]+");
    }

    /**
     * True when the primary types are equal and the subtypes are equal or either is "*". A text
     * that is no MIME type matches nothing.
     */
    public boolean match(String rawData) {
        try {
            MimeType other = new MimeType(rawData);
            return primaryType.equals(other.primaryType)
                    && (subType.equals("*") || other.subType.equals("*") || subType.equals(other.subType));
        } catch (MimeTypeParseException ex) {
            return false;
        }
    }
}
