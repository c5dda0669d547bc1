/*
 * Initialises the program runtime and then returns a new adapter implementation; both steps happen
 * on each call.
 */
package clark.webinterface.webadapter;

import clark.common.ClarkRuntime;
import clark.webinterface.webadapter.impl.ClarkWebAdapterImpl;

import java.util.Map;

/**
 * Creates the program's ClarkWebAdapter.
 */
public class ClarkWebAdapterFactory
{
  public static ClarkWebAdapter createClarkWebAdapter(Map<String, String> properties) throws Exception
  {
    ClarkRuntime.initRuntime();
    return new ClarkWebAdapterImpl();
  }
}
