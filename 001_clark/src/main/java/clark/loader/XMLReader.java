package clark.loader;

import clark.charConverter.CharManager;
import clark.info.SysInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the text of a file or of bytes in one of the encodings of DefaultFileFilter (0 ASCII,
 * 1 UTF-8, 2 UTF-16BE, 3 UTF-16LE). A leading byte order mark is dropped. ASCII bytes above 127
 * are mapped through the character corrector chosen in the settings when the caller asks for it,
 * and read as ISO-8859-1 otherwise.
 */
public class XMLReader {

    /**
     * The whole file is read into memory and then decoded by the byte-array overload, so both
     * overloads give the same text for the same bytes.
     */
    public static String readData(String fileName, short encoding, boolean useCorrector) throws Exception {
        File f = new File(fileName);
        if (!f.exists())
            throw new Exception("File not found: " + fileName);
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0;
            // read can return fewer bytes than asked, so it repeats until the array is full; an
            // early end of the file leaves the remaining bytes zero.
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                if (n < 0)
                    break;
                off += n;
            }
        } finally {
            in.close();
        }
        return readData(b, encoding, useCorrector);
    }

    public static String readData(byte[] b, short encoding, boolean useCorrector) {
        try {
            switch (encoding) {
                case DefaultFileFilter.UTF_8:
                    return dropBOM(new String(b, "UTF-8"));
                case DefaultFileFilter.UTF_16BE:
                    // UTF-16BE goes through readAsUTF16BE, which drops the byte order mark as
                    // well.
                    return readAsUTF16BE(b);
                case DefaultFileFilter.UTF_16LE:
                    return dropBOM(new String(b, "UTF-16LE"));
                default:
                    if (useCorrector) {
                        int encID = SysInfo.getInstance().getCharCorrector();
                        // An id of 0 or less means no corrector is chosen, and the bytes fall
                        // through to ISO-8859-1.
                        if (encID > 0)
                            return CharManager.correctChars(b, encID);
                    }
                    // ISO-8859-1 maps every byte 0..255 to the character of the same code, so no
                    // byte is lost or replaced.
                    return new String(b, "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            // every Java platform has these charsets
            throw new IllegalStateException(e);
        }
    }

    public static String readAsUTF16BE(byte[] b) {
        try {
            return dropBOM(new String(b, "UTF-16BE"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dropBOM(String s) {
        // The UTF-8, UTF-16BE and UTF-16LE decoders keep a leading byte order mark as U+FEFF, so
        // it is removed here. An empty string is returned as it is.
        if (s.length() > 0 && s.charAt(0) == '\uFEFF')
            return s.substring(1);
        return s;
    }
}
