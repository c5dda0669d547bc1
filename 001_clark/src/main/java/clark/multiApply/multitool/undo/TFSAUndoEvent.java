/*
 * Undoes a run that rewrote a parent element's children and counted segments in a shared
 * statistics table. The constructor takes the old segment records and the table. calculateChanges
 * must then receive the old child list, a map from character nodes to their old text, and the
 * parent, before recoverNode can run. recoverNode puts the old children back, rewrites any
 * character child whose text differs from the saved text, and lowers each record's segment count.
 */
package clark.multiApply.multitool.undo;

import clark.dom.impl.ClarkDOMUtils;
import clark.fa.execute.SegmentRec;

import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TFSAUndoEvent {
    Element parent;
    NodeList children;
    HashMap nodes2text;
    SegmentRec[] rec;
    Hashtable statistics;

    public TFSAUndoEvent(SegmentRec[] oldRec, Hashtable statistics) {
      rec = oldRec;
      this.statistics = statistics;
    }

    public void calculateChanges(NodeList oldState, HashMap nodes2text, Node parentNode) {
      parent = (Element)parentNode;
      this.nodes2text = nodes2text;
      children = oldState;
    }

    public void recoverNode() {
      ClarkDOMUtils.removeAllChildNodes(parent);
      ClarkDOMUtils.addAllChildren(parent, children);
      Node child = parent.getFirstChild();
      for (; child != null; child = child.getNextSibling())
        if (!(child instanceof CharacterData))
          continue;
        else
          if (!child.toString().equals(nodes2text.get(child)))
            ((CharacterData)child).setData(nodes2text.get(child).toString());
      // For example, a segment counted 2 drops to 1, and a segment counted 1 is removed from the
      // table.
      for (int i = 0; i < rec.length; i++) {
          Integer num = (Integer) statistics.get(rec[i].segment);
          if (num != null) {
            int count = num.intValue();
            if (count > 1)
              statistics.put(rec[i].segment, new Integer(count - 1));
            else
              statistics.remove(rec[i].segment);
          }
      }
    }

}
