/*
 * Counts distinct sort keys in a height-balanced binary tree, in two modes. In the node mode,
 * sortList evaluates the compiled XPath keys on each DOM node, stores the inherited key in values
 * and a {kind, text} pair in hashNodeValue under the node's index, and inserts the index so that
 * equal keys add to one node's counter; an in-order walk then yields CWord entries. In the string
 * mode, sortInit must come first, then addValue inserts plain strings kept in vals and compared
 * through compare2. Both modes share insert, which reads currentValue and number as the caller
 * sets them just before each call.
 */
package clark.statistics;

import clark.common.ClarkRuntime;
import clark.sort.SortChild;
import clark.sort.keys.ClarkKey;
import clark.sort.keys.SortKey;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Used for sorting nodes.
 */
public class TreeInsertNodes extends SortChild {
  /**
   * Root of the counting tree; null until sortInit or the first sortList call, and null again
   * after finalMulty or clear. Each node holds an item index, its key string, a counter and a
   * balance of -1 (left taller), 0 or 1.
   */
  private DNode1 tree = null;
  /**
   * String mode only: vals.get(i) is the string of the node created with index i, so its size is
   * the next free index.
   */
  private Vector<String> vals;
  /**
   * Key string of the item being inserted; compare2 uses it in place of the first index, and
   * insert stores it in any new node.
   */
  private String currentValue;
  private boolean nodeAdded;
  /**
   * Set to 1 by the first sortList call and to the caller's counter by addValue.
   */
  private int number = 1; //counter added for the value being inserted
  /**
   * True selects the inherited comparison over item indices; sortInit sets it false for plain
   * strings and clear sets it back.
   */
  private boolean useSuperCompare = true;
  private LinkedList<GeneralNode> keyTrees = null;
  /**
   * Maps an item index, as a decimal string, to {kind, text}: kind "1" with the node name, or kind
   * "0" with the node value; entries of items merged into an existing node are removed.
   */
  private HashMap<String, String[]> hashNodeValue = new HashMap<String, String[]>();
  /**
   * True only while processingSelectNodes runs, so that equal keys from DOM nodes go through
   * realyEqual before merging.
   */
  private boolean flag = false;
  /**
   * Caller's map, filled by workInHashMapClass with counts of differing texts found under one key.
   */
  private HashMap<String, Map<String, Integer>> diferentClassesOfSelf;

  public DNode1 getTree() {
    return tree;
  }

  public int compare(int i1, int i2) {
    return useSuperCompare ? super.compare(i1, i2) : compare2(i1, i2);
  }

  /**
   * Ignores i1, because the item being inserted has no vals entry yet; it compares currentValue
   * with the stored string of node i2 and folds the result to -1, 0 or 1 to match insert's cases.
   */
  public int compare2(int i1, int i2) {
    int r = currentValue.compareTo(vals.get(i2));
    if (r < 0)
      return -1;
    else if (r > 0)
      return 1;
    else
      return 0;
  }

  /**
   * Builds one parenthesised group per compiled key, with the groups joined by commas. Node-set
   * results list elements as <name>, attributes by value and text in quotes, and skip other node
   * types; other result types append their target. Example: a key yielding element a and text x,
   * then a key yielding 5, gives (<a>,"x"),(5).
   */
  private static String keyValue(Node element, LinkedList<GeneralNode> keys) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < keys.size(); i++) {
      AtomicObject ob = MainXPath.executeCanonical(keys.get(i), element);
      buff.append("(");
      switch (ob.getReturnType()) {
        case 1:
          // node set
          for (Node tNode : (LinkedList<Node>) ob.getTarget()) {
            switch (tNode.getNodeType()) {
              case Node.ELEMENT_NODE:
                buff.append('<').append(tNode.getNodeName()).append('>').append(',');
                break;
              case Node.ATTRIBUTE_NODE:
                buff.append(tNode.getNodeValue()).append(',');
                break;
              case Node.TEXT_NODE:
                buff.append('"').append(tNode.getNodeValue()).append('"').append(',');
                break;
            }
          }
          break;
        case 2:
          buff.append(ob.getTarget()).append(',');
          break;
        case 3:
          buff.append(ob.getTarget()).append(',');
          break;
        case 4:
          buff.append(ob.getTarget()).append(',');
          break;
      }
      // Drops the last item's trailing comma, while an empty group keeps its bare '(' and ends up
      // as ().
      if (buff.charAt(buff.length() - 1) != '(')
        buff.deleteCharAt(buff.length() - 1);
      buff.append(')').append(',');
    }
    // Removes the comma after the last group.
    buff.deleteCharAt(buff.length() - 1);
    return buff.toString();
  }

  // sort it and return the sorted list and add word list
  public LinkedList<CWord> sortList(LinkedList<Node> elements, LinkedList<ClarkKey> keys, HashMap<String, Map<String, Integer>> fromUpLavelClasses) throws ParseException {
    diferentClassesOfSelf = fromUpLavelClasses;
    // Keys are compiled only once per instance, and clear keeps keyTrees, so later calls reuse the
    // first compiled keys.
    if (keyTrees == null)
      compileKeys(keys);

    // First batch: values is sized before the head is removed, so the head takes index 0 and the
    // rest fit at 1 to n-1. The head is taken off the caller's list and becomes the root with
    // count 1.
    if (tree == null) {
      number = 1;
      values = new Object[elements.size()];
      Node tNode = elements.removeFirst();

      insertInHash(tNode, "0");    //this I insert because after I must check was it really the same value
      values[0] = generateKey(keyTrees, keys, tNode, null);
      currentValue = keyValue(tNode, keyTrees);
      tree = new DNode1(0, 1, 0, currentValue);
      flag = true;
      processingSelectNodes(keys, elements, 1);
      flag = false;
    } else {
      // Later batch: values grows by the batch size and new items get indices from the old length,
      // so indices stay unique across calls and hashNodeValue keys don't collide.
      Object[] values1 = new Object[values.length + elements.size()];
      System.arraycopy(values, 0, values1, 0, values.length);
      int i = values.length;
      values = values1;
      values1 = null;
      flag = true;
      processingSelectNodes(keys, elements, i);
      flag = false;
    }

    LinkedList<CWord> vec = new LinkedList<CWord>();
    // In-order walk, so words come back in key order with their accumulated counts.
    returnvl(this.tree, vec);
    return vec;
  }

  // returns the collected words and drops the tree
  public LinkedList<CWord> finalMulty() {
    LinkedList<CWord> vec = new LinkedList<CWord>();
    returnvl(this.tree, vec);
    // With tree null, the next sortList call builds a new tree and a fresh values array.
    this.tree = null;
    return vec;
  }


  /* Methods for using the counting trees with plain string values */

  public void sortInit(String value, int counter) throws ParseException {
    // Must precede addValue, which inserts into tree and appends to vals.
    useSuperCompare = false;
    vals = new Vector<String>();
    vals.add(value);
    tree = new DNode1(0, counter, 0, value);
  }

  // insert node in the tree
  public void addValue(String value, int counter) throws ParseException {
    number = counter;
    nodeAdded = false;
    currentValue = value;
    // The new item's index is vals.size(), which is the slot its string takes if a node is
    // created.
    insert(tree, vals.size());
    // An equal string only adds counter to the existing node, so vals grows only for new nodes and
    // stays aligned with node indices.
    if (nodeAdded)
      vals.add(currentValue);
  }

  public void expandTree(LinkedList<String> cat, LinkedList<String> val,
                         LinkedList<Double> percent, LinkedList<Long> counter, LinkedList<String> rcat, long total, String catn) {
    expandTreeAux(tree, cat, val, percent, counter, rcat, total, catn);
  }

  public void expandTreeAux(DNode1 tree, LinkedList<String> cat,
                            LinkedList<String> val, LinkedList<Double> percent, LinkedList<Long> counter, LinkedList<String> rcat, double total, String catn) {
    // In-order traversal appends one row per node to each of the five parallel lists, keeping them
    // the same length.
    if (tree != null) {
      expandTreeAux(tree.getLeft(), cat, val, percent, counter, rcat, total, catn);

      cat.add(catn);
      val.add(tree.getKeyValue());
      // Example: count 3 of total 12 gives 25.0; with a total of 0 the double division gives
      // Infinity or NaN.
      percent.add(new Double(((tree.getCounter()) * 100) / total));
      counter.add(new Long(tree.getCounter()));
      rcat.add("");
      expandTreeAux(tree.getRight(), cat, val, percent, counter, rcat, total, catn);
    }
  }

  /* Utility methods */
  private void returnvl(DNode1 tree, LinkedList<CWord> vec) {
    // Only merged items are removed from hashNodeValue, so each tree node's own index still has
    // its entry here.
    if (tree != null) {
      returnvl(tree.getLeft(), vec);
      String[] name_value = hashNodeValue.get(String.valueOf(tree.getValue()));
      // Kind "1" (stored by node name) passes false as the last CWord argument; kind "0" (stored
      // by node value) passes true.
      if (name_value[0].equals("1"))
        vec.add(new CWord(name_value[1], tree.getKeyValue(), tree.getCounter(), false));
      else
        vec.add(new CWord(name_value[1], tree.getKeyValue(), tree.getCounter(), true));
      returnvl(tree.getRight(), vec);
    }
  }

  /* Tree Insert Methods, BalanceTree */

  public boolean insert(DNode1 node, int i) {
    // Recursive insertion of item i below node, returning whether this subtree's height grew so
    // the caller can update its balance. Rotations swap the payload (index, key string, counter)
    // between node objects instead of relinking, because the parent's reference to node can't be
    // changed from here.
    boolean heightGrew = false;

    int y = compare(i, node.getValue());
    switch (y) {
      case -1:
        // si el hijo izquierdo es null ...
        if (node.getLeft() == null) { // el height hay que verlo.
          node.setLeft(new DNode1(i, number, 0, currentValue));
          nodeAdded = true;
          heightGrew = true;
        } else {
          heightGrew = insert(node.getLeft(), i);
        }

        if (heightGrew) {
          // Left side grew: a left-taller node needs a rotation, a balanced node becomes
          // left-taller and passes the growth up, and a right-taller node becomes balanced.
          switch (node.getBalance()) {
            case -1:
              // single rotation
              if (node.getLeft().getBalance() == -1) {
                // Single right rotation: node takes its left child's payload, and that child
                // object is reused as the new right child holding node's old payload, with its
                // former right subtree moved to its left and node's old right subtree under it.
                int tVal = node.getValue();
                String kVal = node.getKeyValue();
                int tCount = node.getCounter();
                node.setValue(node.getLeft().getValue());
                node.setKeyValue(node.getLeft().getKeyValue());
                node.setCounter(node.getLeft().getCounter());
                DNode1 tree = node.getLeft();
                DNode1 tree1 = node.getRight();
                node.setLeft(tree.getLeft());
                node.setRight(tree);
                node.getRight().setLeft(node.getRight().getRight());
                node.getRight().setRight(tree1);
                node.getRight().setValue(tVal);
                node.getRight().setKeyValue(kVal);
                node.getRight().setBalance(0);
                node.getRight().setCounter(tCount);
              }
              // double rotation
              else if (node.getLeft().getBalance() == 0) {
                return true;

              } else {
                // Left-right double rotation: node takes the payload of its left child's right
                // child, whose object becomes the new right child, and that grandchild's two
                // subtrees are split between the left child and the new right child.
                int tVal = node.getValue();
                String kVal = node.getKeyValue();
                int tCount = node.getCounter();
                node.setValue(node.getLeft().getRight().getValue());
                node.setKeyValue(node.getLeft().getRight().getKeyValue());
                node.setCounter(node.getLeft().getRight().getCounter());
                DNode1 tree = node.getLeft().getRight();
                node.getLeft().setRight(node.getLeft().getRight().getLeft());
                tree.setLeft(tree.getRight());
                tree.setRight(node.getRight());
                node.setRight(tree);
                node.getRight().setValue(tVal);
                node.getRight().setKeyValue(kVal);
                node.getRight().setCounter(tCount);
                // Balances follow the grandchild's old balance: 1 leaves the left child
                // left-taller, -1 leaves the new right child right-taller, and 0 leaves both
                // balanced.
                if (tree.getBalance() == 1)
                  node.getLeft().setBalance(-1);
                else
                  node.getLeft().setBalance(0);
                if (tree.getBalance() == -1)
                  node.getRight().setBalance(1);
                else
                  node.getRight().setBalance(0);
              }
              // After a rotation the subtree is back to its earlier height, so the growth stops
              // here.
              node.setBalance(0);
              heightGrew = false;
              break;
            case 0:
              node.setBalance(-1);
              break;
            case 1:
              node.setBalance(0);
              heightGrew = false;
              break;
          }
        }

        break;
      case 1:
        if (node.getRight() == null) {
          node.setRight(new DNode1(i, number, 0, currentValue));
          nodeAdded = true;
          heightGrew = true;
        } else {
          heightGrew = insert(node.getRight(), i);
        }
        if (heightGrew) {
          // Mirror of the left case, with rotations to the left.
          switch (node.getBalance()) {
            case -1:
              node.setBalance(0);
              heightGrew = false;
              break;
            case 0:
              node.setBalance(1);
              break;
            case 1:
              // single rotation
              if (node.getRight().getBalance() == 1) {
                int tVal = node.getValue();
                String kVal = node.getKeyValue();
                int tCount = node.getCounter();
                node.setValue(node.getRight().getValue());
                node.setKeyValue(node.getRight().getKeyValue());
                node.setCounter(node.getRight().getCounter());
                DNode1 tree = node.getRight();
                DNode1 tree1 = node.getLeft();
                node.setRight(tree.getRight());
                node.setLeft(tree);
                node.getLeft().setRight(node.getLeft().getLeft());
                node.getLeft().setLeft(tree1);
                node.getLeft().setValue(tVal);
                node.getLeft().setKeyValue(kVal);
                node.getLeft().setBalance(0);
                node.getLeft().setCounter(tCount);
              }
              // double rotation
              else if (node.getRight().getBalance() == 0) {
                return true;
              } else {
                int tVal = node.getValue();
                String kVal = node.getKeyValue();
                int tCount = node.getCounter();
                node.setValue(node.getRight().getLeft().getValue());
                node.setKeyValue(node.getRight().getLeft().getKeyValue());
                node.setCounter(node.getRight().getLeft().getCounter());
                DNode1 tree = node.getRight().getLeft();
                node.getRight().setLeft(node.getRight().getLeft().getRight());
                tree.setRight(tree.getLeft());
                tree.setLeft(node.getLeft());
                node.setLeft(tree);
                node.getLeft().setValue(tVal);
                node.getLeft().setKeyValue(kVal);
                node.getLeft().setCounter(tCount);
                if (tree.getBalance() == -1)
                  node.getRight().setBalance(1);
                else
                  node.getRight().setBalance(0);
                if (tree.getBalance() == 1)
                  node.getLeft().setBalance(-1);
                else
                  node.getLeft().setBalance(0);
              }
              node.setBalance(0);
              heightGrew = false;
              break;
          }
        }
        break;
      default:
        // Equal key. For DOM nodes the item merges only if its kind and text also match; otherwise
        // realyEqual records it in diferentClassesOfSelf. Either way item i gets no node, and its
        // hash entry and values slot are freed.
        if (flag) {
          if (realyEqual(node.getValue(), i, node.getKeyValue())) {
            node.setCounter(node.getCounter() + number);
            hashNodeValue.remove(String.valueOf(i));
            values[i] = null;
          }
        } else {
          // String mode: the counter is added and nodeAdded stays false.
          node.setCounter(node.getCounter() + number);
        }
        heightGrew = false;
        break;
    }
    return heightGrew;
  }

  //verifies if these are really equal by class name and value
  private boolean realyEqual(int nodNumber, int listNumber, String keysValue) {
    String[] kindAndValueList = hashNodeValue.get(String.valueOf(listNumber));
    String[] kindAndValueTree = hashNodeValue.get(String.valueOf(nodNumber));
    if (kindAndValueList[0].equals(kindAndValueTree[0])
            && kindAndValueList[1].equals(kindAndValueTree[1])) {
      return true;
    } else
      return workInHashMapClass(kindAndValueList, kindAndValueList[0], keysValue, listNumber);
  }

  /**
   * Counts the incoming text under its kind plus the key string. Example: tree node {1, a} and new
   * item {1, b} under key (x) don't match, so the map gets key 1(x) with {b=1}, and a second such
   * item makes it {b=2}.
   */
  private boolean workInHashMapClass(String[] kindAndValueList, String valueOrName, String keysValue, int listNumber) {
    Map<String, Integer> objLitleHash = diferentClassesOfSelf.get(valueOrName + keysValue);
    if (objLitleHash != null) {
      Integer objInt = objLitleHash.get(kindAndValueList[1]);
      if (objInt != null)
        objLitleHash.put(kindAndValueList[1], new Integer(objInt.intValue() + 1)); //values is inceared
      else {
        objLitleHash.put(kindAndValueList[1], new Integer("1")); // I put with value 1
      }
    } else {
      Map<String, Integer> firstTime = new HashMap<String, Integer>();
      firstTime.put(kindAndValueList[1], new Integer("1"));
      diferentClassesOfSelf.put(valueOrName + keysValue, firstTime);
    }
    // Returns false after dropping the item, so insert adds nothing to the tree node's counter.
    hashNodeValue.remove(String.valueOf(listNumber));
    values[listNumber] = null;
    return false;
  }

  /**
   * Clear the memory for gc
   */
  public void clear() {
    // keyTrees, order and diferentClassesOfSelf are not reset, so the compiled keys survive into
    // the next sortList call.
    vals = null;
    currentValue = null;
    tree = null;
    useSuperCompare = true;
    nodes = null;
    values = null;
    hashNodeValue.clear();
  }

  private void insertInHash(Node node, String key) {
    String[] name_value = new String[2];      // the first is for kind
    // Under DOM, elements have a null node value, so they are stored by name with kind "1";
    // attributes and text are stored by value with kind "0".
    if (node.getNodeValue() == null) { // the second is for value
      name_value[0] = "1";
      name_value[1] = node.getNodeName();
    } else {
      name_value[0] = "0";
      name_value[1] = node.getNodeValue();
    }
    hashNodeValue.put(key, name_value);
  }

  private void compileKeys(LinkedList<ClarkKey> keys) {
    keyTrees = new LinkedList<GeneralNode>();

    // One order flag per key, taken from getOrder; every key must be a SortKey or the cast fails.
    order = new boolean[keys.size()];
    for (int i = 0; i < keys.size(); i++) {
      SortKey key = (SortKey) keys.get(i);
      order[i] = key.getOrder();
      keyTrees.add(compileTree(key, ""));
    }
  }

  private void processingSelectNodes(LinkedList<ClarkKey> keys, LinkedList<Node> elements, int i) {
    // Indices run consecutively from i, and each element's hash entry, values slot and
    // currentValue must be set before insert, which reads all three.
    for (Node tNode : elements) {
      ClarkRuntime.checkStop();
      insertInHash(tNode, String.valueOf(i));
      values[i] = generateKey(keyTrees, keys, tNode, null);
      currentValue = keyValue(tNode, keyTrees);
      insert(tree, i);
      i++;
    }
  }
}
