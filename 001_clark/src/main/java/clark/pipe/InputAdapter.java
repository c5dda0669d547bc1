/*
 * Base for pluggable input converters: keeps the creating pipe so subclasses can read its
 * parameters, and turns decoded input text into a DOM.
 */
package clark.pipe;

import org.w3c.dom.Document;

public abstract class InputAdapter
{
    protected ExecutePipe pipe = null;

    public InputAdapter(ExecutePipe currentPipe)
    {
        pipe = currentPipe;
    }

    public ExecutePipe getCurrentPipe()
    {
        return pipe;
    }

    public abstract Document convertInputToDOM(String docData)  throws Exception;
}
