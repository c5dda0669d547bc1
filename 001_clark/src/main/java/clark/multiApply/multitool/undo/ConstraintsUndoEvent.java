/*
 * Records the nodes that one value-constraint application inserted or whose text it changed.
 * recoverNodes undoes these changes newest first and lowers the shared statistics count once for
 * each undone change. Callers build an event with the constraint, group, context element,
 * statistics table and sequence position, then call addEntryInsert or addTextChange for each
 * change. The nodes and strVals vectors stay parallel, and a null in strVals marks an insertion
 * rather than a text change.
 */
package clark.multiApply.multitool.undo;

import clark.constraints.ValueConstraint;
import clark.dom.impl.ClarkDOMUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConstraintsUndoEvent {
    ValueConstraint vConst;
    Hashtable statistics;
    int sequenceIndex;
    String containingGroup = null;
    Element contextRootNode = null;
    /**
     * Parallel to strVals: entry i of the two vectors describes one recorded change.
     */
    Vector nodes;
    Vector strVals;

    public ConstraintsUndoEvent(ValueConstraint vc, String group, Element context, Hashtable stats, int pos) {
      vConst = vc;
      sequenceIndex = pos;
      contextRootNode = context;
      statistics = stats;
      containingGroup = group;
      nodes = new Vector();
      strVals = new Vector();
    }

    public Element getRecoveryRoot()
      { return contextRootNode; }



    public void addEntryInsert(Node node) {
     nodes.add(node);
     strVals.add(null);
    }

    public void addTextChange(Node node, String s) {
      nodes.add(node);
      strVals.add(s);
    }

    /**
     * Walks backwards so the newest recorded change is undone first.
     */
    public void recoverNodes() {
      for (int i = nodes.size() - 1; i >= 0; i--) {
        Node node = (Node) nodes.get(i);
        String txt = (String) strVals.get(i);
        // Every entry is handled by the same constraint type. Types other than 1, 2 and 8 change
        // no node but still lower the statistics count.
        switch (vConst.getConstraintType()) {
          case 1: {
           NodeList chs = node.getChildNodes();
           if (chs.getLength() > 0) {
              NodeList nodeList = node.getChildNodes();
              int iter = 0;
              for (; iter < nodeList.getLength(); iter++)
                node.removeChild(nodeList.item(iter));
              Node nextSibl = node.getNextSibling();
              if (nextSibl == null) {
               ClarkDOMUtils.addAllChildren((Element)node.getParentNode(), chs);
              } else
                 for (int k = 0; k < chs.getLength(); k++)
                   node.getParentNode().insertBefore(chs.item(k), nextSibl);
           }
           node.getParentNode().removeChild(node);
           break; }
          // A null text means the character node was inserted, so it is removed; otherwise its old
          // data is written back.
          case 2:
            if (txt != null)
             ((CharacterData)node).setData(txt);
            else
              node.getParentNode().removeChild(node);
            break;
         case 8:
           if (txt != null)
            node.setNodeValue(txt);
           else
           ((Element)node.getParentNode()).removeAttributeNode((Attr)node);
           break;
        }
        // The key is the group name, if there is one, followed by the constraint name, so group
        // "g" and name "n" give "gn". A count of 3 becomes 2, a count of 1 is removed, and a
        // missing key is left alone.
        String statKey = ((getGroup() != null) ? getGroup() : "") + vConst.getName();
        Integer count = (Integer) statistics.get(statKey);
        if (count != null)
          if (count.intValue() > 1)
            statistics.put(statKey, new Integer(count.intValue() - 1));
          else
            statistics.remove(statKey);
      }
    }

    public int getChangesCount()
      { return nodes.size(); }

    public int getConstPosition()
      { return sequenceIndex; }

    public Hashtable getStatistics() {
      return statistics;
    }

    public String getGroup() {
      return containingGroup;
    }


}
