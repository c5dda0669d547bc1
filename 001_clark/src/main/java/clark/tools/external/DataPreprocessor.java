/*
 * Runs a stored XPath against a context element and turns the result into a list. It can then pass
 * that list through an input adapter, which is fetched by name from the plugin registry. The
 * constructor initialises the adapter once, so prepareData can be called many times with different
 * contexts.
 */
package clark.tools.external;

import clark.tools.external.io.IInputPreprocessor;
import clark.tools.external.io.PluginRegistry;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class DataPreprocessor 
{
	private GeneralNode xpathContents;
		
	private IInputPreprocessor inputAdapter;
	
	public DataPreprocessor(String inputAdapterName,String configData,GeneralNode xpath) throws Exception
	{
		xpathContents=xpath;
		
		// A null or empty adapter name leaves inputAdapter null, so prepareData returns only the
		// raw XPath values.
		if ((inputAdapterName!=null) && (inputAdapterName.length()>0))
		{
			inputAdapter=PluginRegistry.getRegistry().fetchInAdapter(inputAdapterName);
			if (inputAdapter==null) throw new Exception("Input adapter '"+inputAdapterName+"' not found!");
			
			Properties conf=ExternalProgramsUtils.parseConfig(configData);
			inputAdapter.init(conf);
		}
	}
		
	public Object prepareData(Element context) throws Exception
	{				
		// retrieve XPath query values
		AtomicObject contentAO=MainXPath.executeCanonical(xpathContents,context);
		// A single result becomes a one-element list; a list result is copied into the buffer
		// element by element.
		List<Object> buffer=new ArrayList<Object>();
		// type 1 denotes a list result
		if (contentAO.getType()!=1) buffer.add(contentAO.getTarget());
		else buffer.addAll((List)contentAO.getTarget());
		
		if (inputAdapter!=null) buffer=inputAdapter.preProcess(buffer);
		
		return buffer;
	}
}
