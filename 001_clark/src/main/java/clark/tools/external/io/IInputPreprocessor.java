package clark.tools.external.io;

import java.util.List;
import java.util.Properties;

/**
 * contract for a Clark plug-in able to pre-process Clark input, if specific (non XML) content needs to be
 * handled for batch processing. Has to be be "registered" in the META-INF/services directory, in a file named
 * "clark.tools.external.io.IInputPreprocessor", containing just the classname of the adapter class
 *
 */
public interface IInputPreprocessor {

    /**
     * name of the adapter
     * @return 	name
     */
    public String getName();

    /**
     * initializer - receives attributes from &lt;preprocessor&gt; definition
     * @param attribs	attributes
     * @throws Exception if not properly applicable
     */
    public void init(Properties attribs) throws Exception;

    /**
     * batch input - to be transformed into list of filenames (String) and/or list of actual XML content (byte[])
     * @param batchInput	input subjected to processing
     * @return	a list of String objects (filenames), and/or a list of byte[] arrays (actual XML file content)
     * list of Object cleansed of references to input batch; as many entries as input; each either String (filename)
     * or byte[]
     * @throws Exception if not properly parsed
     */
    public List<Object> preProcess(List<Object> batchInput) throws Exception;

}
