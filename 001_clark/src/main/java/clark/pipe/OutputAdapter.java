/*
 * Base for pluggable output writers: keeps the creating pipe so subclasses can read its
 * parameters, and writes the result DOM to the stream writeOutput picks, either standard output or
 * the -out file.
 */
package clark.pipe;

import java.io.OutputStream;

import org.w3c.dom.Document;

public abstract class OutputAdapter
{
    protected ExecutePipe pipe = null;

    public OutputAdapter(ExecutePipe currentPipe)
    {
        pipe = currentPipe;
    }

    public ExecutePipe getCurrentPipe()
    {
        return pipe;
    }

    public abstract void printDOMToOutput(Document docDOM, OutputStream output) throws Exception;
}
