package clark.common;

import clark.editor.ClarkEditor;
import clark.jarLoader.JarLoader;
import clark.memory.Memory;
import clark.tokenizer.Tokenizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Keeps track of workflow, working directory and different global
 *  application settings such as logging properties
 */
public class ClarkRuntime {

	// garbage collector management
	/** garbage collection locking time (won't run GC within it) */
	private static final long lockGCTime= 3000;
	
	/** when did the last GC happened (measured in millis) */
	private static long lastGCrun= -1;
	
	// stop checking management
	/** when true stop requests are not checked */
	private static boolean stopFlagLock= true;
	
	/** true means stop was clicked */
	private static boolean stopFlag= false;
	
	/** true if the auxiliary keyboard tokenizer is initiated */
	public static boolean auxKeyboardInUse= false;
	
	/** read from the useNeuralNetwork property */
	public static boolean useNeuralNetwork= false;

	private static ClarkRuntime runtime;

	private static String WORKING_PATH= null;
	
	/** property key for the default Working Path */
	public static final String WORKING_PATH_PROPERTY= "CurrentDir";

	private static int DOCUMENT_CACHE_SIZE = 0;

	/** property key for the Document cache size setting */
	public static final String DOCUMENT_CACHE_PROPERTY = "DocCacheSize";
	
	/** our logging stream */
	private FileOutputStream logOut= null;
	
	/** instance of loader of icons, might be used to load images from jar */
	private static JarLoader jarLoader= null;
	
	/** not set by default */
	private boolean isGraphicalUIActive= false;

	// CONSTRUCTION ////////////////////////////////////////////////////////////

	/** hidden constructor, init method needed */
	private ClarkRuntime() {}
	
	/** method used to find clark.properties configuration 
	 * if given and read 
	 */
	private static void readProperties() {

		// Looked up on the classpath. Without the file, all settings keep their defaults.
		InputStream inProps = ClarkRuntime.class.getClassLoader().getResourceAsStream("clark.properties");
		if (inProps == null)
			return;

		try{
			Properties props = new Properties();
			props.load(inProps);

			if (props.containsKey(ClarkRuntime.WORKING_PATH_PROPERTY)) {
				File newDir = new File(props.getProperty(ClarkRuntime.WORKING_PATH_PROPERTY));
				// A relative path is resolved against the JVM's current directory.
				WORKING_PATH = newDir.getAbsolutePath();
			}

			if (props.containsKey(ClarkRuntime.DOCUMENT_CACHE_PROPERTY)) {
				try {
					// A non-numeric value leaves the cache size at 0.
					Integer cacheSizeTmp = Integer.valueOf(props.getProperty(ClarkRuntime.DOCUMENT_CACHE_PROPERTY));
					DOCUMENT_CACHE_SIZE = cacheSizeTmp.intValue();
				} catch (NumberFormatException nfe) {}
			}

			if (props.containsKey("useNeuralNetwork"))
				useNeuralNetwork= Boolean.valueOf(props.getProperty("useNeuralNetwork", "false")).booleanValue();
		} catch (IOException ioe) {
			throw new RuntimeException("Error loading config file ",ioe);
		}
	}

	public static String getWorkPath() {
		return WORKING_PATH;
	}

	public static int getDocsCacheSize() {
		return DOCUMENT_CACHE_SIZE;
	}

	/** signals object's GUI part is with full functionality available */
	public void setGUIActive() {
		isGraphicalUIActive= true;
	}
	
	/** @return if GUI-component-instances are available */
	public boolean isGUIActive() {
		return isGraphicalUIActive;
	}
	
	/** method to get the singleton instance of object */
	public static ClarkRuntime getRuntime() {
		if (runtime == null)
			initRuntime();
		return runtime;
	}

	public static void initRuntime() {
		readProperties();
		// Properties are read first so that a configured working path is used. A null path falls
		// back to the current directory.
		initRuntime(WORKING_PATH);
	}

	/** creates the singleton with the given working path, unless it already exists */
	public static void initRuntime(String path) {
		// Once the singleton exists, further calls do nothing and the path is ignored.
		// reinitRuntime clears the singleton first.
		if (runtime == null) {

			runtime= new ClarkRuntime();

			if(path == null)
				WORKING_PATH= new File("").getAbsolutePath();
			else
				WORKING_PATH= path;

			// Rotation must happen before the log is opened for appending.
			correctLogLimit();
			try {
				// On failure logOut stays null, and messages then go to stderr only.
				runtime.logOut= new FileOutputStream(WORKING_PATH + "/errors.log",true);
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			}

			runtime.logMessage("Working Path is: " + WORKING_PATH);

			Date time= new Date();
			runtime.logMessage("---new session: " + time.toString() + " ---");
			runtime.logMessage("---version ID: Version 4.0 (ID:20080114) ---");			
		}
	}

	public static void reinitRuntime(String newPath) {
		// On the same path, the runtime and its log are kept and only memory is reset. A new path
		// gives a fresh instance whose GUI-active flag is false again.
		if (false == WORKING_PATH.equals(newPath)) {
			if (runtime != null && runtime.logOut != null) try {
				runtime.logOut.close();
			} catch (Exception ex) {}
			runtime = null;
			initRuntime(newPath);
		}
		runtime.restartRuntime();
	}

	/** resets the memory */
	public void restartRuntime() {
		Memory.getMemory().resetMemory();
	}

	/** runs GC showing the status message.
	 * The method will not run GC if it was already run within the locking time */
	public static void runGC() {
		runGC(true);
	}
	
	/**
	 * Runs the garbage collector unless it was already run within the locking time.
	 * @param showInfo whether to show a status message while running
	 */
	public static void runGC(boolean showInfo) {

		// The first call always runs. The timestamp is taken before collecting, and skipped calls
		// don't move it. For example, after a run at 0 ms, a call at 2500 is skipped and one at
		// 3100 runs.
		if (lastGCrun == -1) //is run first time
			lastGCrun= System.currentTimeMillis();
		// GC already recently run -> not run it this time
		else if (System.currentTimeMillis() - lastGCrun < lockGCTime) 
			return;
		else
			lastGCrun= System.currentTimeMillis();
			
		if(showInfo) ClarkRuntime.showUIStatusMessage("Running Garbage Collector");
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		}

		// The second gc can reclaim objects whose finalizers ran in between.
		System.gc();
		System.runFinalization();
		System.gc();
		if(showInfo) ClarkRuntime.clearUIStatusMessage();
	}

	/**
	 * shows the message in the editor status bar, only when the GUI is active and the frame visible
	 */
	static public void showUIStatusMessage(String msg) {
		// getRuntime may create the runtime here, reading properties and opening the log.
		ClarkRuntime runtimeObject= ClarkRuntime.getRuntime();
		if (runtimeObject.isGUIActive() &&
				ClarkEditor.clarkFrame != null && ClarkEditor.clarkFrame.isVisible())
			ClarkEditor.clarkFrame.setStatus(msg);
	}

	/**
	 * clears the editor status bar, only when the frame is visible
	 */
	static public void clearUIStatusMessage() {
		if (ClarkEditor.clarkFrame != null &&
				ClarkEditor.clarkFrame.isVisible())
			ClarkEditor.clarkFrame.clearStatus();
	}

	/** throws when a stop was raised and stop checking is enabled; the raised stop is cleared */
	public static void checkStop() {

		// Stop checking starts locked. A stop raised while locked stays pending and fires after
		// enableStopFlag unless clearStop is called.
		if (stopFlagLock)
			return;
		if (stopFlag) {
			// Cleared before throwing, so one raised stop aborts only once.
			stopFlag= false;
			throw new RuntimeException("Operation process stopped!");
		}
	}

	/** used to interrupt currently processed (multi-section) module. Just sets an boolean flag */
	public static void raiseStop() {
		stopFlag= true;
	}

	/** should be used at the beggining of the processing to prevent false stops. Just sets a clear to start flag */
	public static void clearStop() {
		stopFlag= false;
	}

	/** unlocks the stop flag, this way any signaled stop will work */
	public static void enableStopFlag() {
		stopFlagLock= false;
	}

	/** locks the stop flag and thus disables any stopping requests */
	public static void disableStopFlag() {
		stopFlagLock= true;
	}
	
	/** returns the logging steream (the error file) */
	public FileOutputStream getLogStream() {
		return logOut;
	}
	
	public static JarLoader getJarLoader() {
		if (jarLoader == null)
			jarLoader= new JarLoader();
		return jarLoader;		
	}

	private static void correctLogLimit() {
		File logFile = new File(WORKING_PATH + "/errors.log");
		// The threshold is 500*1024 = 512000 bytes. A missing file has length 0 and is kept. Only
		// one older generation survives.
		if (logFile.length() < 500*1024)
			return;
		File oldLog = new File(WORKING_PATH + "/errors_old.log");
		if (oldLog.exists())
			oldLog.delete();
		logFile.renameTo(oldLog);
	}

	/** just prints given message into log stream (the error file), with \n automatically added */
	public void logMessage(String message) {
		if (logOut != null) {
			try {
				// Encoded with the platform default charset.
				logOut.write((message + '\n').getBytes());
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
		}
		// Always echoed to stderr, even when the log file is open.
		System.err.println(message);
	}

	public void dumpMemory() {
		System.out.println("CLaRK runtime environment dump:");

		System.out.println("Tokenizers:");
		for (String toker : Memory.getMemory().getTokenizersNames()) {
			Tokenizer t = Memory.getMemory().getTokenizer(toker);
			System.out.println(toker + ", primitive=" + t.isPrimitive());
		}

		System.out.println("Filters:");
		for (String filter : Memory.getMemory().getFiltersNames()) {
			System.out.println(filter);
		}

	}
}
