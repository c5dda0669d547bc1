package clark.dtd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Provides access to the processors instructions
 *
 */
interface DTDPIclark {

	/**
	 * Return the PI names
	 *
	 * @return an enumeration with the PI names
	 */
	public Enumeration getPINames();

	/**
	 * Return the PI values for specified PI name.
	 *
	 * @param piName a String containuung the name of a PI
	 *
	 * @return A linked list with the PI values for specified PI name.
	 * If no PI name match, an empty is returned.
	 */
	public LinkedList getPIValues(String piName);

	/**
	 * @return the table conating PI definitions for this DTD
	 */
	public Hashtable getPI();

}
