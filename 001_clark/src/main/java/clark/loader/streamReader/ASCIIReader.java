package clark.loader.streamReader;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Reads single-byte text: each byte becomes the character with the same code (0..255).
 */
public class ASCIIReader extends FileStreamReader {

    public ASCIIReader(InputStream in) {
        super(new BufferedInputStream(in));
    }

    public char readChar() throws Exception {
        // read gives 0..255, or -1 at the end, so the cast keeps the byte's code. A zero byte in
        // the data returns the same '\0' as the end.
        int b = in.read();
        if (b == -1) {
            in.close();
            return '\0';
        }
        return (char) b;
    }
}
