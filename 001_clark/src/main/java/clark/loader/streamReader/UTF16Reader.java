package clark.loader.streamReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads Unicode text in the given encoding id (1 UTF-8, 2 UTF-16BE, 3 UTF-16LE, as in
 * DefaultFileFilter). A leading byte order mark is skipped.
 */
public class UTF16Reader extends FileStreamReader {

    private BufferedReader reader;
    private boolean first = true;

    public UTF16Reader(InputStream in, short encoding) throws Exception {
        super(in);
        String charset;
        // Any other id, including 1, reads as UTF-8.
        switch (encoding) {
            case 2: charset = "UTF-16BE"; break;
            case 3: charset = "UTF-16LE"; break;
            default: charset = "UTF-8";
        }
        reader = new BufferedReader(new InputStreamReader(in, charset));
    }

    public char readChar() throws Exception {
        int c = reader.read();
        // Only the first character is checked. The decoders keep a byte order mark as U+FEFF.
        if (first) {
            first = false;
            if (c == 0xFEFF)
                c = reader.read();
        }
        // Also covers input that holds nothing but a byte order mark.
        if (c == -1) {
            reader.close();
            return '\0';
        }
        // A character outside the Basic Multilingual Plane comes as two surrogate chars, one per
        // call.
        return (char) c;
    }
}
