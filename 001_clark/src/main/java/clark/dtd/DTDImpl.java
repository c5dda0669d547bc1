package clark.dtd;

import clark.fa.StringEnhancer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class DTDImpl implements DTD, Serializable {

	private DTDEntitiesImpl entitiesManager;
	/** Store element type definition  */
	private DTDAttributeImpl defsManager;
	private int longestEntityLength = 4;
	public Hashtable pi;

	private String docType;

	/**
	 * Create a new empty DTD
	 */
	public DTDImpl() {
		defsManager = new DTDAttributeImpl();
		entitiesManager = new DTDEntitiesImpl();
		docType = new String();
		pi = new Hashtable();
	}

	/**
	 * Set the doctype to specified tag
	 *
	 * @param docType a String containing the suggested doctype
	 */
	public void setDoctype(String docType) {
		this.docType = docType;
	}

	/**
	 * Return the suggested doctype of this DTD
	 *
	 * @return a String with the suggested doctype
	 */
	public String getDoctype() {
		return docType;
	}

	/**
	 * Return the parameter entities
	 *
	 * @return a Hashtable with the parameter entities in the following format:
	 * ("entity name", "entity value")
	 */
	public Hashtable<String, String> getPE() {
		return entitiesManager.getPE();
	}

	/**
	 * Return the general entities
	 *
	 *  @return a Hashtable with the general entities in the following format:
	 * 	 * ("entity name", "entity value")
	 */
	public Hashtable<String, String> getGE() {
		return entitiesManager.getEntitiesHashtable();
	}

	/**
	 * Return all entities found in dtd
	 *
	 * @return an Enumeration of entities found in dtd file
	 */
	public Enumeration getEntities() {
		return entitiesManager.getEntities();
	}

	/**
	 * Check if an entity is defined in this DTD
	 *
	 * @param entityName the name of the entity
	 * @return true if entityName is declared, otherwise false
	 */
	public boolean isEntityDeclared(String entityName) {
		return entitiesManager.isEntityDeclared(entityName);
	}

	/**
	 * Return the replacement text for the specified entity
	 *
	 * @param entityName a String containing the name of the entity
	 * @return a string containing the replacement text for entity.
	 *         returns null, if the specified entity is not declared in this DTD
	 */
	public String getReplacementText(String entityName) {
		return entitiesManager.getReplacementText(entityName);
	}

	/**
	 * Return a string with entities replaced by their declaration ( replacement text )
	 * Note : this method does not replace parameter entities !
	 *
	 * @param  text the input string
	 * @return the input string with entities replaced by their declarations
	 */
	public String expandEntities(String text) {
		return entitiesManager.expandEntities(text);
	}

	/**
	 * @return The max length of an entity
	 */
	public int getEntitiesMaxLength() {
		return longestEntityLength;
	}

	/**
	 * Update max length of an entity
	 *
	 *@param  newLen  The new length
	 */
	public void updateEntitiesMaxLength(int newLen) {
		if (newLen > longestEntityLength) {
			longestEntityLength = newLen;
		}
	}

	public Hashtable getPI() {
		return pi;
	}

	/**
	 * Return the PI names
	 *
	 * @return an enumeration with the PI names
	 */
	public Enumeration getPINames() {
		return pi.keys();
	}

	/**
	 * Return the PI values for specified PI name.
	 *
	 * @param piName a String containuung the name of a PI
	 *
	 * @return A linked list with the PI values for specified PI name.
	 * If no PI name match, an empty is returned.
	 */
	public LinkedList getPIValues(String piName) {
		LinkedList ans = (LinkedList) pi.get(piName);
		if (ans == null) {
			return new LinkedList();
		}
		return ans;
	}

	/**
	 * Obtain the list of elements definition
	 *
	 * @return a linked list wiht the elements definition
	 */
	public LinkedList<DTDElement> getElements() {
		return defsManager.getElements();
	}

	/**
	 * Return the count of tags in this DTD
	 *
	 * @return the count of elements in this DTD
	 */
	public int getTagsCount() {
		return defsManager.getTagsCount();
	}

	/**
	 * Return the element with specified type
	 *
	 * @param type a string containing the tag type
	 * @return an object containing the tag definition
	 */
	public DTDElement getElement(String type) {
		return defsManager.getElement(type);
	}

	/**
	 * Determines a list of paths from a node towards terminals permitted by specified content model
	 *
	 * @param type a String representing a tag name
	 * @param left an iterator for all  tags on left child tags
	 * @param right an iterator for all  tags on right child tags
	 * @return the possible path towards leaf
	 * @throws Exception
	 */
	public ListIterator getPossiblePaths(String type, ListIterator left, ListIterator right) throws Exception {
		return defsManager.getPossiblePaths(type, left, right);
	}

	/**
	 * Find all valid elements in pattern specified in other parameters
	 * The new returned tag can be in pattern : <A> TAG1 TAG2 TAG </A>
	 *
	 * @param type tag name
	 * @param left a ListIterator for all  tags on left child tags
	 * @param right a ListIterator for all  tags on right child tags
	 * @return a list of valid tags
	 * @throws Exception
	 */
	public ListIterator getValidElements(String type,
			ListIterator left,
			ListIterator right) throws Exception {
		return defsManager.getValidElements(type, left, right);
	}

	/**
	 * Returns a list with allowed elements for current element position.
	 *
	 * @param type
	 * @param left a list with predecessor element of current element
	 * @param right a list with successor elements of current element
	 * @return a list with possible allowed elements for current element position
	 * @throws Exception
	 */
	public LinkedList getPossibleElements(String type,
			ListIterator left,
			ListIterator right) throws Exception {
		return defsManager.getPossibleElements(type, left, right);
	}

	/**
	 * Return a list with all parents which can have a linkedList (passed as argument)
	 * as children
	 *
	 * @param children
	 * @return all parents which can have a linkedList of children
	 */
	public LinkedList getPossibleValidParents(ListIterator children) {
		return defsManager.getPossibleValidParents(this, children);
	}

	/**
	 * Return a list with all parents which can have a linkedList (passed as argument)
	 * as children
	 *
	 * @param children
	 * @return all parents
	 */
	public LinkedList getPossibleParents(LinkedList children) {
		return defsManager.getPossibleParents(children);
	}

	/**
	 * If the content model for specified tag is EMPTY or ANY, returns true
	 *
	 * @param type the tag type
	 * @return true if type is EMPTY or ANY, otherwise false
	 * @throws Exception
	 */
	public boolean isEmpty(String type) throws Exception {
		return defsManager.isEmpty(type);
	}

	/**
	 * Obtain tags existing in this DTD
	 *
	 * @return a LinkedList with all element names in this definition
	 */
	public LinkedList getAllTags() {
		return defsManager.getAllTags();
	}

	/**
	 *  Obtain a sorted list with elements name, ignoring case
	 *
	 * @return a Sorted LinkedList with element names
	 */
	public LinkedList getAllTagsSorted() {
		return defsManager.getAllTagsSorted();
	}

	/**
	 * @return the list of all non empty elements (to haldle shurt tags)
	 */
	public LinkedList getAllNonEmptyTags() {
		return defsManager.getAllNonEmptyTags();
	}

	/**
	 * Obtain the regular expression specifying the content model for specified tag
	 *
	 * @return the RE or null if tag type not found
	 * @param type the tag type
	 */
	public String getRegularExpression(String type) throws Exception {
		return defsManager.getRegularExpression(type);
	};

	/**
	 * Check if an element is declared
	 *
	 * @param  name the element name
	 * @return true is the element is declared,
	 * otherwise false
	 */
	public boolean isElementDeclared(String name) {
		return defsManager.getElement(name) != null;
	}

	/**
	 * Returns a linked list with required attributes for element
	 *
	 * @param element
	 * @return a linked list of required attributes
	 * Note : if the specified element does not exists or does not have required
	 * attributes, a empty linked list is returned
	 */
	public LinkedList getRequiredAttributes(String element) {
		return defsManager.getRequiredAttributes(element);
	}

	/**
	 * @return true if the specified attribute of element is declared
	 */
	public boolean isAttributeDefined(String elName, String attrName) {
		return defsManager.isAttributeDefined(elName, attrName);
	}

	/**
	 * Obtain the attributes for specified tag
	 *
	 * @param name the tag name
	 */
	public Vector<Attribute> getAttributes(String name) throws Exception {
		return defsManager.getAttributes(name);
	}

	/**
	 * Return the all sorted attributes for specified tag
	 *
	 * @param name the tag name
	 */
	public String[] getAttributesSorted(String name) throws Exception {
		return defsManager.getAttributesSorted(name);
	}

	/**
	 * Obtain an attribute type
	 *
	 * @param name the tag name
	 * @param attName the attribute name
	 * @return One of the type defined in Attribute class, or CDATA by
	 * default if no tag/attribute could be found
	 * @exception Exception if name or attName are invalid
	 */
	public short getAttributeType(String name, String attName) throws Exception {
		return defsManager.getAttributeType(name, attName);
	}

	/**
	 * Checks if an attribute is ID attribute
	 *
	 * @param tag an elemet name
	 * @param name an attribute name
	 *
	 * @return true if name is ID attribute, otherwise false
	 */
	public boolean isIDAttribute(String tag, String name) {
		return defsManager.isIDAttribute(tag, name);
	}

	/**
	 * Obtain an attribute type, as found in DTD
	 * Note : this method does not return enumeration
	 * or notation types.
	 * If you want enum attribute, use getAttributeDomain !
	 *
	 * @param name the tag name
	 * @param attName the attribute name
	 * @return One of the available CDATA, ID, IDREF, IDREFS, NMTOKEN,
	 * NMTOKENS, ENTITY, ENTITIES, NOTATION,  Or the empty string, if there are
	 * no tag/attribute could be found.
	 */
	public String getAttributeTypeText(String name, String attName) {
		return defsManager.getAttributeTypeText(name, attName);
	}

	/**
	 * Obtain attribute domain for enumeration or notation type
	 *
	 * @param name the tag name
	 * @param attName the attribute name
	 * @return The text from attribute domain.
	 * Note : The returned domain will be in the original entry, as found in file
	 * (e.g.  NOTATION(gif2|jpeg1|png1) )
	 */
	public String getAttributeDomain(String name, String attName) {
		return defsManager.getAttributeDomain(name, attName);
	}

	/**
	 * Obtain the default value of an attribute
	 *
	 * @param name the tag name
	 * @param attName the attribute name
	 * @return The default value for specified att of tag
	 * @exception Exception if name or attName are invalid
	 */
	public String getAttributeDefault(String name, String attName) throws Exception {
		return defsManager.getAttributeDefault(name, attName);
	}

	/**
	 * Inserts specified element in pos required to maitain name sorted vector
	 *
	 * @param sorted the target Vector with elements
	 * @param element the new element. This isert will be done ignoring case
	 */
	public static void insertElementInVector(Vector<String> sorted, String element) {
		int index = -1;
		for (int i = 0; i < sorted.size(); i++) {
			index++;
			if (element.compareToIgnoreCase((String) sorted.get(i)) < 0) {
				sorted.add(index, element);
				return;
			}
		}
		sorted.add(element);
	}

	/**
	 * Inserts specified element in pos required to maitain name sorted linkedlist
	 *
	 * @param sorted the target linkedlist with elements
	 * @param element the new element. This isert will be done ignoring case
	 */
	public static void insertElementInList(LinkedList<String> sorted, String element) {
		int index = -1;
		for (ListIterator iter = sorted.listIterator(); iter.hasNext();) {
			index++;
			if (element.compareToIgnoreCase((String) iter.next()) < 0) {
				sorted.add(index, element);
				return;
			}
		}
		sorted.add(element);
	}

	/**
	 * Use this StringEnhancer to avoid line wrapping in specified string
	 */
	public final static StringEnhancer se = new StringEnhancer() {
		public String enhanceString(String s) {
			return '\u0001' + s + '\u0001';
		}
	};
}
