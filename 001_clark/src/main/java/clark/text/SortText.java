/*
 * Orders a set of DOM nodes by their document paths using the tree inherited from SortChild, then
 * finds where a given node falls in that order. sort moves each node, together with its
 * SetsLib.generatePath path, into the parallel nodes and values arrays and inserts every index
 * after the first into the tree. It then refills the emptied nodeset by walking the tree right
 * subtree first.
 */
package clark.text;

import clark.sort.SortChild;
import clark.sort.TNode;
import clark.xpath.lib.SetsLib;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Node;

public class SortText extends SortChild {

    @Override
    public int compare(int i, int j) {
        // Compares two slots by their stored paths, not by the nodes themselves.
        return SetsLib.comparePaths((int[]) values[i], (int[]) values[j]);
    }

    public int sort(LinkedList nodeset, Node node, boolean forward) {
        nodes = new Object[nodeset.size()];
        values = new Object[nodeset.size()];
        TNode root = new TNode(0, 0);
        // The list must be non-empty, because removeFirst throws on an empty LinkedList; it is
        // also emptied here and refilled by addNodesInOrder.
        Node temp = (Node) nodeset.removeFirst();
        nodes[0] = temp;
        values[0] = SetsLib.generatePath(temp);
        int count = 1;
        while (nodeset.size() != 0) {
            temp = (Node) nodeset.removeFirst();
            nodes[count] = temp;
            values[count] = SetsLib.generatePath(temp);
            insert(root, count);
            count += 1;
        }
        int[] index = new int[1];
        index[0] = 0;
        addNodesInOrder(root, nodeset);
        if (node == null) {
            // With no reference node, the result is the first index going forward or the last
            // index going backward.
            return forward ? 0 : nodeset.size() - 1;
        } else {
            LinkedList nodes = new LinkedList();
            addValuesInOrder(root, nodes);
            return findPos(forward, SetsLib.generatePath(node), nodes, nodeset);
        }
    }

    public int findPos(boolean forward, int[] element, LinkedList a, LinkedList nodes) {
        int pos = 0;
        ListIterator iterator = a.listIterator();
        ListIterator nodeIterator = nodes.listIterator();
        while (nodeIterator.hasNext()) {
            nodeIterator.next();
            int test = SetsLib.comparePaths(element, (int[]) iterator.next());
            if (test == 0) {
                return pos;
            } else if (test > 0) {
                // At the first entry that the node's path exceeds, the result steps back one place
                // going forward or stays put going backward; at position 0 it wraps to the end
                // that matches the direction. Example: with four entries and the node greater than
                // entry 2, forward gives 1 and backward gives 2.
                return pos == 0 ? (forward ? 0 : (nodes.size() - 1)) : (forward ? pos - 1 : pos);
            }
            pos += 1;
        }
        return forward ? 0 : (nodes.size() - 1);
    }

    private void addNodesInOrder(TNode root, LinkedList nodes) {
        if (root != null) {
            // Right subtree first, so the list comes out in reverse in-order of the tree.
            addNodesInOrder(root.getRight(), nodes);
            nodes.add(this.nodes[root.getValue()]);
            addNodesInOrder(root.getLeft(), nodes);
        }
    }

    private void addValuesInOrder(TNode root, LinkedList nodes) {
        if (root != null) {
            addValuesInOrder(root.getRight(), nodes);
            nodes.add(this.values[root.getValue()]);
            addValuesInOrder(root.getLeft(), nodes);
        }
    }
}
