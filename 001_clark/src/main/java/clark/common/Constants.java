/*
 * Holds shared compile-time constants: file names for properties, .mem stores, keyboards,
 * shortcuts and server data, plus a version label, a debug flag and a log size limit. Java inlines
 * static final constants like these into the classes that read them, so changing one needs those
 * classes recompiled.
 */
package clark.common;

public class Constants {
  public static final String PROPERTIES_FILE           = "clark.properties";
  public static final String TOKENIZER_MEMORY_FILE     = "tokenizers.mem";
  public static final String FILTER_MEMORY_FILE        = "filters.mem";
  public static final String GRAMMAR_MEMORY_FILE       = "grammars.mem";
  public static final String FSA_CONSTRAINT_MEMORY_FILE= "fsa_const.mem";
  public static final String NUMBER_CONSTRAINT_MEMORY_FILE = "numb_const.mem";
  public static final String XPATH_MACROS_MEMORY_FILE  = "macros.mem";
  public static final String KEY_MEMORY_FILE           = "keys.mem";
  public static final String COLOR_SCHEMES_FILE        = "colors.mem";
  public static final String DOC_INDEX_FILE            = "doxindex.mem";
  public static final String GRAPH_TREE_FILE           = "graphlay.mem";
  public static final String DEFAULT_INFO_FILE         = "sysinfo.ini";

  public static final String versionID                 = "Version 4.0 (ID:20080114)";
  public static final boolean debug = true;
  public static final int MAX_LOG_SIZE = 512000;

  public static final String KEYBOARDS_FILE          = "keyboards.xml";
  public static final String SHORTCUTS_FILE          = "keymap.mem";

  public static final String SERVERS_FILE            = "remotequerydata.dat";
}
