package clark.loader.streamReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file one character at a time for FragmentLoader. The character '\0' marks the end of
 * the input.
 */
public abstract class FileStreamReader {

    protected InputStream in;

    protected FileStreamReader(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next character, or '\0' when the input is exhausted (the stream is then closed).
     */
    public abstract char readChar() throws Exception;

    /**
     * Lets a caller stop before the end. readChar closes the stream by itself once it returns
     * '\0'.
     */
    public void close() throws IOException {
        in.close();
    }
}
