package clark.pipe;

import clark.common.InstancesFactory;
import clark.pipe.inputadapters.TextInputAdapter;
import clark.pipe.outputadapters.TextOutputAdapter;

import java.util.Map;

/**
 * Creates the input and output adapters of ExecutePipe. The property "provider" holds the class
 * name of the adapter (built with its ExecutePipe constructor), or the flag -intxt / -outtxt for
 * plain text input or output.
 */
public class IOAdapterFactory
{
  public static final String PROVIDER = "provider";

  public static InputAdapter createInputAdapter(Map<String, String> properties, ExecutePipe pipe) throws Exception
  {
    String provider = properties.get(PROVIDER);
    // The text flag is tested before the null default, so -intxt always wins.
    if (ExecutePipe.PARAM_TEXT_INPUT.equals(provider)) return new TextInputAdapter(pipe);
    // Without a provider, the default adapter class is used.
    if (provider == null) provider = ExecutePipe.DEFAULT_INPUT_ADAPTER;
    return (InputAdapter) create(provider, pipe);
  }

  public static OutputAdapter createOutputAdapter(Map<String, String> properties, ExecutePipe pipe) throws Exception
  {
    String provider = properties.get(PROVIDER);
    if (ExecutePipe.PARAM_TEXT_OUTPUT.equals(provider)) return new TextOutputAdapter(pipe);
    if (provider == null) provider = ExecutePipe.DEFAULT_OUTPUT_ADAPTER;
    return (OutputAdapter) create(provider, pipe);
  }

  private static Object create(String className, ExecutePipe pipe) throws Exception
  {
    try
    {
      // The adapter is built through a constructor taking one ExecutePipe.
      return InstancesFactory.createHandlerService(className, new Class[] {ExecutePipe.class}, new Object[] {pipe});
    }
    catch (ClassNotFoundException e)
    {
      // Only a missing class gets this message; any other construction error passes through as it
      // is.
      throw new Exception("No adapter class '" + className + "' found!");
    }
  }
}
