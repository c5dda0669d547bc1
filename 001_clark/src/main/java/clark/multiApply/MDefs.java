/*
 * Shared integer codes for the multi-apply tools: dialog identifiers, a STANDART/EXTENDED pair,
 * output and mode codes, and the name "toolName". Dialog IDs fall into two ranges: tool dialogs
 * run from 1 to 28 with gaps (11 and 21–27 are absent), and manager and multi-query dialogs start
 * at 101. The output and mode codes are what AbstractOptionsDialog passes to the doc panel and
 * reads back from it.
 */
package clark.multiApply;

public class MDefs {
	public static final int DIALOG_CONCORDANCE=1;
	public static final int DIALOG_CONSTRAINTS=2;
	public static final int DIALOG_ENTITY_CONVERTER=3;
	public static final int DIALOG_EXTRACT=4;
	public static final int DIALOG_GRAMMAR=5;
	public static final int DIALOG_GRAMMAR_GROUP=6;
	public static final int DIALOG_INSERT_ATTRIBUTE=7;
	public static final int DIALOG_INSERT_CHILD=8;
	public static final int DIALOG_INSERT_PARENT=9;
	public static final int DIALOG_INSERT_SIBLING=10;
	public static final int DIALOG_XML_SEARCH=12;
	public static final int DIALOG_REMOVE=13;
	public static final int DIALOG_REMOTEQUERY_CALL=14;
	public static final int DIALOG_RENAME=15;
	public static final int DIALOG_REPLACE=16;
	public static final int DIALOG_SORT=17;
	public static final int DIALOG_STATISTIC=18;
	public static final int DIALOG_XSLT=19;
	public static final int DIALOG_XPATH_TRANSFORMATION=20;
	public static final int DIALOG_NN=28;
	
	public static final int DIALOG_MULTIQUERY=101;
	public static final int DIALOG_MULTIQUERY_EX=102;
	public static final int DIALOG_ADD_MULTIQUERY=103;
	
	public static final int DIALOG_DOCUMENT_MANAGER=104;
	
	public static final int DIALOG_GRAMMAR_MANAGER=105;
	
	public static final int DIALOG_VALUE_CONSTRAINTS_MANAGER=106;
	
	public static final int DIALOG_EXTERNAL_CALL=107;
	
	/**
	 * Dependency parser dialog
	 */
	public static final int DIALOG_DEPENDENCY_PARSER=109;
	
	public static final int STANDART=1;
	public static final int EXTENDED=2;
	
	/**
	 * AbstractOptionsDialog maps the "Separate" and "United" buttons to these; when it loads
	 * state, any value other than OUTPUT_SEPARATE is treated as united.
	 */
	public static final int OUTPUT_SEPARATE=1;
	public static final int OUTPUT_UNITED=2;
	
	/**
	 * Selecting "Overwrite Input" gives MODE_OVERWRITE, and "Create New" gives MODE_CREATENEW.
	 */
	public static final int MODE_OVERWRITE=1;
	public static final int MODE_CREATENEW=2;
	
	public static final String PROCESSOR_NAME="toolName";
}
