/*
 * Discovers input preprocessor and result interceptor plug-ins on the class path through
 * ServiceLoader when the single instance is first built. Each plug-in is kept in a map keyed by
 * the name it reports. Callers obtain the instance through getRegistry, list the registered names,
 * and fetch a plug-in by name. Plug-ins that fail to load are reported on standard output and
 * skipped.
 */
package clark.tools.external.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Singleton; only instance of Clark within a session will have access to this.
 * Acts as a local registry where all IP/Transform Clark plugins (input preprocessors and result interceptors)
 * available in the class path of the Clark session are registered
 *
 */
public class PluginRegistry {
    /**
     * Created on the first call to getRegistry and returned unchanged on every later call.
     */
    private static PluginRegistry _registry;

    /**
     * Keyed by getName(); a later plug-in reporting the same name replaces the earlier one, since
     * put overwrites.
     */
    private Map<String, IInputPreprocessor> inAdapters = new HashMap<>();
    private Map<String, IResultInterceptor> resultAdapters = new HashMap<>();

    private PluginRegistry() {
        // identify IP plugins
        ServiceLoader<IInputPreprocessor> inputAdaptersLoader = ServiceLoader.load(IInputPreprocessor.class);
        Iterator<IInputPreprocessor> pl = inputAdaptersLoader.iterator();
        while (pl.hasNext()) {
            IInputPreprocessor iAdapter = null;
            try {
                // The ServiceLoader iterator's next() throws ServiceConfigurationError when a
                // provider cannot be loaded or instantiated. Catching Throwable lets discovery
                // continue with the remaining providers.
                iAdapter = pl.next();
                System.out.println("Detected plugin: " + iAdapter.getName() + "  " + iAdapter.getClass().getName());
                inAdapters.put(iAdapter.getName(), iAdapter);
            }
            catch (Throwable pEx) {
                System.out.println("ERROR: " + pEx.getMessage());
            }
        }

        // identify Result Transform plugins
        ServiceLoader<IResultInterceptor> resultAdaptersLoader = ServiceLoader.load(IResultInterceptor.class);
        Iterator<IResultInterceptor> pl1 = resultAdaptersLoader.iterator();
        while (pl1.hasNext()) {
            IResultInterceptor rAdapter = null;
            try {
                // Same handling as for input preprocessors: a failing provider is printed and
                // skipped.
                rAdapter = pl1.next();
                System.out.println("Detected plugin: " + rAdapter.getName() + "  " + rAdapter.getClass().getName());
                resultAdapters.put(rAdapter.getName(), rAdapter);
            }
            catch (Throwable pEx) {
                System.out.println("ERROR: " + pEx.getMessage());
            }
        }

    }

    public static PluginRegistry getRegistry() {
        if (_registry == null) {
            _registry = new PluginRegistry();
        }
        return (_registry);
    }

    /**
     * Returns a fresh copy of the names, so changing it leaves the registry untouched; the order
     * follows HashMap iteration and is unspecified.
     */
    public List<String> listInputProcessors() {
        return (new ArrayList<>(inAdapters.keySet()));
    }

    public List<String> listOutputProcessors() {
        return (new ArrayList<>(resultAdapters.keySet()));
    }

    /**
     * Returns null for an unknown name. The same stored instance is returned on every call, so any
     * state set by init is shared by all callers.
     */
    public IInputPreprocessor fetchInAdapter(String name) {
        return (inAdapters.get(name));
    }

    public IResultInterceptor fetchResultAdapter(String name) {
        return (resultAdapters.get(name));
    }

}
