package clark.dtd;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Interface described the functionality provided by some kind of DTD holders
 * concerning element's managements.
 *
 */
interface DTDElements {
    /**
     * This method calculates all the valid elements which could be inserted
     * in between the elements in the list <b>left</b> and the ones in the
     * list <b>right</b> for the element <b>name</b>. The list <b>left</b>
     * should contain all the children elements from the beginning until
     * some position <i>p</i> and <b>right</b> - all the following elements
     * after <i>p</i> until the end (after the last element).
     */
    ListIterator getPossiblePaths(String name, ListIterator left, ListIterator right) throws Exception;
    
    /**
     * This method gets all possible valid elements to be put betwen in the
     * <code>left</code> and <code>right</code> list of children eleemnts.
     */
    ListIterator getValidElements(String name, ListIterator left, ListIterator right) throws Exception;
    
    /**
     * Another version of getPossiblePaths() where the paths are not calculated
     * for every one of the valid possible elements.
     */
    LinkedList getPossibleElements(String name, ListIterator left, ListIterator right) throws Exception;
    
    /**
     * Find DTDElement object for a given name or returns null if such is not found.
     * If more than one DTDElement object for given name the first one declared is returned.
     */
    DTDElement getElement(String type);
    
    /**
     * Returns all declared in the DTD elements as a LinkedList of <code>DTDElement</code>.
     */
    LinkedList<DTDElement> getElements();
    
    /**
     * Finds and returns all the valid elements which could be parents for
     * the elements in the given List. The List is expected to have String objects
     * of tagnames. The returned List is also of String tagnames. The List
     * returns could be of length 0.
     */
    LinkedList<String> getPossibleValidParents(ListIterator<String> children);
    
    /**
     * This method gets all the elements whose content model mentions every
     * one of the <code>children</code>.
     */
    LinkedList getPossibleParents(LinkedList children);
    
    /**
     * Check if an element is declared as EMPTY. Throws an exception if the
     * element is not declared.
     */
    boolean isEmpty(String name) throws Exception;
    
    /**
     * Check if an element is declared in the DTD and indicate
     * that by true or false.
     */
    boolean isElementDeclared(String name);
    
    /**
     * Returns all declared in the DTD elements as a LinkedList of String objects
     * containing tagName of each declared element.
     */
    LinkedList<String> getAllTags();
    
    /**
     * Return sorted list of all elements in the DTD.
     */
    LinkedList getAllTagsSorted();
    
    /**
     * Returns all not EMPTY declared elements in the DTD as a LinkedList of
     * String objects containing tagName of each declared element.
     */
    LinkedList getAllNonEmptyTags();
    
    /**
     * Gets the string representation of the regular expression at some element.
     */
    String getRegularExpression(String element) throws Exception;
    
    /**
     * Returns the count of all elements declared in the DTD.
     */
    int getTagsCount();
}
