/*
 * Static helpers that keep LinkedLists of Strings in case-insensitive order, plus small array and
 * name-set utilities. Each sorter inserts elements one by one into fresh lists. The parallel
 * sorters reuse the slot each key lands in to place the matching items of the companion lists, so
 * rows stay aligned. Each sorter then clears and refills the lists it was given, so callers'
 * references see the sorted contents.
 */
package clark.common;

import clark.internalFiles.AbstractDocumentManager;

import java.util.LinkedList;
import java.util.ListIterator;

public class ClarkUtils {

  private static LinkedList ll1;
  private static LinkedList ll2;

  /* Sorting helpers for LinkedLists of Strings, ordered case-insensitively.
     Elements are inserted one by one at their sorted position, which also
     allows adding new elements directly to an already sorted list.
   */


  public static int insertElementInList(LinkedList sorted, String element) {
    // Inserts before the first entry that compares greater, so the new element follows any equal
    // ones and the sort is stable. Example: "banana" into [apple, Cherry] lands at index 1; an
    // empty list gives 0.
    int index = -1;
    for (ListIterator iter = sorted.listIterator(); iter.hasNext(); ) {
      index++;
      if (element.compareToIgnoreCase((String) iter.next()) < 0) {
        sorted.add(index, element);
        return index;
      }
    }
    sorted.add(element);
    return ++index;
  }

  /**
   * Skips case-insensitive duplicates: adding "Apple" to [apple] changes nothing, and no result
   * reports whether an element was added.
   */
  public static void addElementInList(LinkedList sorted, String element) {
    int index = -1;
    int compareResult = -1;
    for (ListIterator iter = sorted.listIterator(); iter.hasNext(); ) {
      index++;
      compareResult = element.compareToIgnoreCase((String) iter.next());
      if (compareResult == 0) {
        return;
      } else if (compareResult < 0) {
        sorted.add(index, element);
        return;
      }
    }
    sorted.add(element);
  }

  /**
   * Every element must be a String, or the cast throws ClassCastException.
   */
  public static void sortLinkedList(LinkedList ll) {
    LinkedList newLL = new LinkedList();
    String newValue;
    for (ListIterator li = ll.listIterator(); li.hasNext(); ) {
      newValue = (String) li.next();
      insertElementInList(newLL, newValue);
    }
    ll.clear();
    ll.addAll(newLL);
  }

  /**
   * Only ll1 drives the loop, so ll2 needs at least as many items, or li2.next() throws
   * NoSuchElementException; any extra ll2 items are gone after the clear.
   */
  public static void sortParalelLinkedLists(LinkedList ll1, LinkedList ll2) {
    LinkedList newLL1 = new LinkedList();
    LinkedList newLL2 = new LinkedList();
    int newPos;
    String newValue1;
    Object newValue2;
    for (ListIterator li2 = ll2.listIterator(), li1 = ll1.listIterator(); li1.hasNext();) {
      newValue1 = (String) li1.next();
      newValue2 = li2.next();
      newPos = insertElementInList(newLL1, newValue1);
      // newLL2 is as long as newLL1 before each step, so inserting at newPos mirrors the key
      // insertion.
      newLL2.add(newPos, newValue2);
    }
    ll1.clear(); ll2.clear();
    ll1.addAll(newLL1);
    ll2.addAll(newLL2);
  }

  public static void sortParalelLinkedLists(LinkedList ll1, LinkedList ll2, LinkedList ll3, LinkedList ll4) {
    LinkedList newLL1 = new LinkedList();
    LinkedList newLL2 = new LinkedList();
    LinkedList newLL3 = new LinkedList();
    LinkedList newLL4 = new LinkedList();
    int newPos;
    String newValue1;
    Object newValue2, newValue3, newValue4;
    for (ListIterator li2 = ll2.listIterator(), li3 = ll3.listIterator(), li4 = ll4.listIterator(),
          li1 = ll1.listIterator(); li1.hasNext(); ) {
      newValue1 = (String) li1.next();
      newValue2 = li2.next();
      newValue3 = li3.next();
      newValue4 = li4.next();
      newPos = insertElementInList(newLL1, newValue1);
      newLL2.add(newPos, newValue2);
      newLL3.add(newPos, newValue3);
      newLL4.add(newPos, newValue4);
    }
    ll1.clear();ll2.clear();ll3.clear();ll4.clear();
    ll1.addAll(newLL1);
    ll2.addAll(newLL2);
    ll3.addAll(newLL3);
    ll4.addAll(newLL4);
  }

  private static int compare(String str1, String str2) {
    return str1.compareToIgnoreCase(str2);
  }

  /**
   * Orders rows by the first key, then the second. Trace with ll1=[a,b,b], ll2=[x,m,z] and
   * ("b","n"): the scan stops at i=1; "n" is past "m" (i=2) but before "z", so the result is 2. A
   * key greater than all gives the size, which appends.
   */
  private static int getInsertPosition(LinkedList ll1, LinkedList ll2, String newStr1, String newStr2) {
    String listStr1, listStr2;
    int ll1Size = ll1.size();
    if (ll1.size() == 0)
      return 0;
    int i = 0;
    // skip all entries whose first key is smaller than the new one
    for (listStr1 = (String) ll1.get(i); compare(newStr1, listStr1) > 0 && ll1Size != ++i; listStr1 = (String) ll1.get(i));
    if (compare(newStr1, listStr1) < 0)
      return i;
    // equal first keys are ordered by the second key
    while (compare(newStr1, listStr1) == 0) {
      listStr2 = (String) ll2.get(i);
      if (compare(newStr2, listStr2) < 0)
        return i;
      else
        if (ll1Size == ++i) // ++i is used to avoid recalculate next pos
           break;
      listStr1 = (String) ll1.get(i);
    }
    return i;
  }

  /**
   * An equal pair goes after existing equal pairs, so arrival order is kept.
   */
  public static void sortTwoLLsData(LinkedList ll1, LinkedList ll2) {
    LinkedList newLL1 = new LinkedList();
    LinkedList newLL2 = new LinkedList();
    int newPos;
    String newValue1;
    String newValue2;
    for (ListIterator li2 = ll2.listIterator(), li1 = ll1.listIterator(); li1.hasNext(); ) {
      newValue1 = (String) li1.next();
      newValue2 = (String) li2.next();
      newPos = getInsertPosition(newLL1, newLL2, newValue1, newValue2);
      newLL1.add(newPos, newValue1);
      newLL2.add(newPos, newValue2);

    }
    ll1.clear(); ll2.clear();
    ll1.addAll(newLL1);
    ll2.addAll(newLL2);
  }

  public static String[] convertObjectToString(Object[] objects) {
    String[] result = new String[objects.length];
    for (int i = 0; i < objects.length; ++i)
      result[i] = (String) objects[i];
    return result;
  }

  public static boolean isNameClash(AbstractDocumentManager adm, String corpusName, LinkedList names) {
    for (ListIterator li = names.listIterator(); li.hasNext(); )
      if (adm.isAvailable(corpusName, (String) li.next()))
        return true;
    return false;
  }

  /**
   * indexOf uses equals, so unlike the sorters this match is case-sensitive.
   */
  public static boolean isNameClash(LinkedList names1, LinkedList names2) {
    for (ListIterator li = names2.listIterator(); li.hasNext(); )
      if (names1.indexOf((String) li.next()) != -1)
        return true;
    return false;
  }

  public static Object[] fromLLToObject(LinkedList ll) {
    Object[] names = new Object[ll.size()];
    int i = 0;
    for (ListIterator li = ll.listIterator(); li.hasNext(); )
      names[i++] = li.next();
    return names;
  }

  /**
   * Matches by reference (==), not equals, and keeps the order of the remaining entries.
   */
  public static Object[] removeFromArray(Object[] array, Object value) {
    int index = getArrayIndex(array, value);
    int len = array.length;
    Object[] temp = new Object[array.length - 1];
    System.arraycopy(array, 0, temp, 0, index);
    System.arraycopy(array, index + 1, temp, index, array.length - index - 1);

    return temp;
  }

  /**
   * The input array is left unchanged.
   */
  public static Object[] addToArray(Object[] array, Object value) {
    int len = array.length;
    Object[] temp = new Object[array.length + 1];
    System.arraycopy(array, 0, temp, 0, len);
    temp[len] = value;
    return temp;
  }

  private static int getArrayIndex(Object[] array, Object value) {
    for (int i = 0; i < array.length; ++i)
      if (array[i] == value)
        return i;
    return -1;
  }
}
