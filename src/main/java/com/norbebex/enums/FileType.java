/*
 * Maps a MIME type, given either as a parsed object or as a raw string, to one of a few coarse
 * file categories. Both overloads run the same ordered chain of match tests, and anything
 * unmatched falls back to OTHER. A null input ends as OTHER, and so does an unparsable string in
 * the string overload. The two chains are separate copies, so a new category or type has to be
 * added to both of them.
 */
package com.norbebex.enums;

import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.MimeType;
import unnamed.MimeTypeParseException;

public enum FileType {

    IMAGE,
    PDF,
    WORD,
    XLS,
    PPT,
    ZIP,
    AUDIO,
    OTHER;
    /**
     * Only the string overload uses this logger, to report strings that fail to parse.
     */
    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(FileType.class.getName());

    /**
     * The tests run top to bottom and the first hit wins, with the image pattern checked first.
     * Legacy binary Office types and their Open XML counterparts map to the same category: for
     * example, both "application/msword" and the wordprocessingml type give WORD.
     */
    public static FileType getFileType(MimeType type) {
        FileType fileType;
        // A null type counts as unknown rather than as an error.
        if (type == null) {
            return OTHER;
        }
        if (type.match("image/*")) {
            fileType = IMAGE;
        } else if (type.match("application/pdf")) {
            fileType = PDF;
        } else if (type.match("application/msword") || type.match("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
            fileType = WORD;
        } else if (type.match("application/vnd.ms-powerpoint") || type.match("application/vnd.openxmlformats-officedocument.presentationml.presentation") || type.match("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
            fileType = PPT;
        } else if (type.match("application/vnd.ms-excel") || type.match("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            fileType = XLS;
        } else if (type.match("application/zip") || type.match("application/x-zip-compressed")) {
            fileType = ZIP;
        } else if (type.match("audio/mpeg") || type.match("audio/mp3")) {
            fileType = AUDIO;
        } else {
            fileType = OTHER;
        }
        return fileType;
    }

    /**
     * Parses the string, then repeats the chain from the MimeType overload. For example,
     * "application/pdf" gives PDF, while "audio/wav" matches no test and gives OTHER.
     */
    public static FileType getFileType(String mimeType) {
        FileType fileType;
        try {
            if (mimeType == null) {
                return OTHER;
            }
            MimeType type = new MimeType(mimeType);
            if (type.match("image/*")) {
            fileType = IMAGE;
            } else if (type.match("application/pdf")) {
                fileType = PDF;
            } else if (type.match("application/msword") || type.match("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                fileType = WORD;
            } else if (type.match("application/vnd.ms-powerpoint") || type.match("application/vnd.openxmlformats-officedocument.presentationml.presentation") || type.match("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
                fileType = PPT;
            } else if (type.match("application/vnd.ms-excel") || type.match("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                fileType = XLS;
            } else if (type.match("application/zip") || type.match("application/x-zip-compressed")) {
                fileType = ZIP;
            } else if (type.match("audio/mpeg") || type.match("audio/mp3")) {
                fileType = AUDIO;
            } else {
                fileType = OTHER;
            }
        } catch (MimeTypeParseException e) {
            // A parse failure is logged at WARNING with the raw string and answered with OTHER
            // instead of being thrown.
            logger.log(Level.WARNING, "Invalid mimeType {0}", mimeType);
            return OTHER;
        }
        return fileType;


    }
}
