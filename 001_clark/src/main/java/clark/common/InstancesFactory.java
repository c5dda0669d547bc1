package clark.common;

import java.lang.reflect.Constructor;

/**
 * Creates objects of classes known only by name at run time, such as optional modules that may
 * be missing from the classpath.
 */
public class InstancesFactory
    {
    /**
     * A new instance made with the public no-argument constructor.
     * @throws Exception when the class is missing or cannot be instantiated
     */
    public static Object createInstance(String className) throws Exception
        {
        // Class.forName also runs the class's static initializers. newInstance passes on any
        // exception the constructor throws, checked ones included, unwrapped.
        return Class.forName(className).newInstance();
        }

    /**
     * A new instance made with the constructor of the given parameter types.
     * @throws Exception when the class or the constructor is missing, or the constructor fails
     */
    public static Object createHandlerService(String className, Class[] paramTypes, Object[] params)
        throws Exception
        {
        // Only a public constructor whose parameter types match paramTypes exactly and in order is
        // found. An exception the constructor throws comes back wrapped in
        // InvocationTargetException.
        Constructor c = Class.forName(className).getConstructor(paramTypes);
        return c.newInstance(params);
        }
    }
