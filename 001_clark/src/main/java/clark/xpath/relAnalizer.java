/*
 * Compares two evaluated values of possibly different types. compare orders the pair by type code,
 * mirroring the operator when it swaps. It then dispatches to one compare1 overload. By the casts,
 * type 1 is a node list, 2 a Boolean, 3 a Double and 4 a String. Node lists are reduced to the
 * string values of their nodes and compared existentially: true if any member satisfies the
 * operator. Operators are 4 equal, 5 not equal, 6 less, 7 less or equal, 8 greater and 9 greater
 * or equal.
 */
package clark.xpath;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Node;

public class relAnalizer {

  static LinkedList getStringValues(LinkedList l) {
    LinkedList buffer = new LinkedList();
    ListIterator iter = l.listIterator();
    while (iter.hasNext()) buffer.add(StringFunctions.getStringValue((Node) iter.next()));
    return buffer;
  }

  public static boolean compare(AtomicObject obj1, AtomicObject obj2, short op) throws ParseException {
    AtomicObject obj3;
    boolean result;
    // order the operands so that obj1 has the lower type code
    if (obj1.getType() > obj2.getType()) {
      obj3 = obj2;
      obj2 = obj1;
      obj1 = obj3;
      op = rotateOp(op);
    }
    switch (obj1.getType()) {
      case 1:
        switch (obj2.getType()) {
          case 1:
            result = compare1((LinkedList) obj1.getTarget(), (LinkedList) obj2.getTarget(), op);
            break;
          case 4:
            result = compare1((LinkedList) obj1.getTarget(), (String) obj2.getTarget(), op);
            break;
          case 3:
            result = compare1((LinkedList) obj1.getTarget(), (Double) obj2.getTarget(), op);
            break;
          default:
            result = compare1((LinkedList) obj1.getTarget(), (Boolean) obj2.getTarget(), op);
            break;
        }
        break;
      // After ordering, a number can only meet a number or a string here.
      case 3:
        if (obj2.getType() == 3)
          result = compare1((Double) obj1.getTarget(), (Double) obj2.getTarget(), op);
        else
          result = compare1((Double) obj1.getTarget(), (String) obj2.getTarget(), op);
        break;
      case 2:
        switch (obj2.getType()) {
          case 2:
            result = compare1((Boolean) obj1.getTarget(), (Boolean) obj2.getTarget(), op);
            break;
          case 4:
            result = compare1((Boolean) obj1.getTarget(), (String) obj2.getTarget(), op);
            break;
          default:
            result = compare1((Boolean) obj1.getTarget(), (Double) obj2.getTarget(), op);
            break;
        }
        break;
      // Here obj1 is not 1, 2 or 3, and the casts treat both operands as strings.
      default:
        result = compare1((String) obj1.getTarget(), (String) obj2.getTarget(), op);
        break;
    }
    return result;
  }

  /**
   * Mirrors the ordering operators for swapped operands; 4 and 5 are symmetric and pass through
   * unchanged.
   */
  private static short rotateOp(short op) {
    switch (op) {
      case 6:
        op = 8;
        break;
      case 8:
        op = 6;
        break;
      case 7:
        op = 9;
        break;
      case 9:
        op = 7;
        break;
    }
    return op;
  }

  static boolean compare1(LinkedList L, String S, short op) throws ParseException {
    // A null string matches nothing. Nodes whose string value is null are skipped, and the first
    // match returns true.
    if (S == null) return false;
    LinkedList stringList = getStringValues(L);
    ListIterator iter = stringList.listIterator();
    while (iter.hasNext()) {
      String s1 = (String) iter.next();
      if (s1 == null) continue;
      if (compare1(s1, S, op)) return true;
    }
    return false;
  }

  static boolean compare1(LinkedList L, Double N, short op) throws ParseException {
    // A NaN operand makes every comparison false. Each node's string is converted to a number, and
    // non-numeric nodes are skipped.
    if (N.isNaN()) return false;
    LinkedList stringList = getStringValues(L);
    ListIterator iter = stringList.listIterator();
    Double N1;
    while (iter.hasNext()) {
      N1 = NumberFunctions.getNumber(new AtomicObject((short) 4, iter.next()));
      if (N1.isNaN()) continue;
      if (compare1(N1, N, op)) return true;
    }
    return false;
  }

  static boolean compare1(LinkedList L, Boolean B, short op) throws ParseException {
    // The whole list becomes one boolean and is compared once, not node by node.
    Boolean B1 = new Boolean(BoolFunctions.getBoolean(new AtomicObject((short) 1, L)));
    return compare1(B1, B, op);
  }

  static boolean compare1(Boolean B, String S, short op) throws ParseException {
    // The string side is converted to a boolean before comparing.
    Boolean B1 = new Boolean(BoolFunctions.getBoolean(new AtomicObject((short) 4, S)));
    return compare1(B, B1, op);
  }

  static boolean compare1(Boolean B, Double N, short op) throws ParseException {
    // The number side is converted to a boolean before comparing.
    Boolean B1 = new Boolean(BoolFunctions.getBoolean(new AtomicObject((short) 3, N)));
    return compare1(B, B1, op);
  }

  static boolean compare1(Double N, String S, short op) throws ParseException {
    Double N1 = NumberFunctions.getNumber(new AtomicObject((short) 4, S));
    // NaN on either side gives false even for operator 5.
    if (N.isNaN() || N1.isNaN()) return false;
    return compare1(N, N1, op);
  }

  static boolean compare1(Boolean first, Boolean second, short op) throws ParseException {
    boolean b1 = first.booleanValue();
    boolean b2 = second.booleanValue();
    switch (op) {
      case 6:
        // Orders false below true, e.g. operator 6 with false and true gives true. Unknown
        // operators give false.
        return !b1 && b2;
      case 7:
        return (!b1 && b2) || (b1 == b2);
      case 8:
        return b1 && !b2;
      case 9:
        return (b1 && !b2) || (b1 == b2);
      case 4:
        return b1 == b2;
      case 5:
        return b1 != b2;
    }
    return false;
  }

  static boolean compare1(String s1, String s2, short op) throws ParseException {
    // Lexicographic comparison by compareTo, so "10" is less than "9".
    int relation = s1.compareTo(s2);
    switch (op) {
      case 6: return relation < 0;
      case 7: return relation <= 0;
      case 8: return relation > 0;
      case 9: return relation >= 0;
      case 4: return relation == 0;
      case 5: return relation != 0;
    }
    return false;
  }

  static boolean compare1(Double N1, Double N2, short op) throws ParseException {
    double num1 = N1.doubleValue();
    double num2 = N2.doubleValue();
    switch (op) {
      // Plain double comparison, so with NaN every operator but 5 is false.
      case 6: return num1 < num2;
      case 7: return num1 <= num2;
      case 8: return num1 > num2;
      case 9: return num1 >= num2;
      case 4: return num1 == num2;
      case 5: return num1 != num2;
    }
    return false;
  }

  static boolean compare1(LinkedList L1, LinkedList L2, short op) throws ParseException {
    // Each list is converted to strings once. The nested loop then tries every non-null pair until
    // one matches.
    LinkedList stringList = getStringValues(L1);
    LinkedList stringList2 = getStringValues(L2);
    ListIterator iter1 = stringList.listIterator();
    ListIterator iter2;
    String s1, s2;
    while (iter1.hasNext()) {
      s1 = (String) iter1.next();
      if (s1 == null) continue;
      iter2 = stringList2.listIterator();
      while (iter2.hasNext()) {
        s2 = (String) iter2.next();
        if (s2 == null) continue;
        if (compare1(s1, s2, op)) return true;
      }
    }
    return false;
  }

}
