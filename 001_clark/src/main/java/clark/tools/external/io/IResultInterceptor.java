/*
 * Contract for a plug-in that is set up from properties and then transforms a result, given the
 * DOM document it belongs to.
 */
package clark.tools.external.io;

import java.util.Properties;

import org.w3c.dom.Document;

public interface IResultInterceptor {

    /**
     * name of the interceptor
     * @return 	name
     */
    public String getName();

    public void init(Properties attribs) throws Exception;

    Object processResult(Object result, Document docSubjected) throws Exception;

}
