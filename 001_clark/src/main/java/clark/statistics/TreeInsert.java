/*
 * Keeps a self-balancing binary search tree of DNode entries, each with a string value and a
 * counter; inserting a value already present adds to its counter instead of adding a node.
 * compareT orders values by a SortKeys setting, and insert walks down recursively, adds a leaf,
 * then rebalances on the way back up using each node's balance (-1 left taller, 0 even, 1 right
 * taller). Rotations move values and counters between existing node objects rather than relinking
 * the subtree root, so the node a caller passes in stays the top of its subtree.
 */
package clark.statistics;

import clark.tokenizer.Tokenizer;

public class TreeInsert {

    DNode troot;

    /**
     * Returns only -1, 0 or 1, because insert switches on exactly these values; toke is not read.
     */
    public int compareT(String n1, String n2, SortKeys key, Tokenizer toke) {
        // Numeric keys parse both trimmed strings as doubles, so non-numeric text makes
        // Double.valueOf throw NumberFormatException; this branch ignores the trim, reverse,
        // normalize and order settings.
        if (key.getNumber()) {
            Double sr1 = Double.valueOf(n1.trim());
            Double sr2 = Double.valueOf(n2.trim());
            if (sr1.isNaN() && sr2.isNaN()) {
                return 0;
            } else {
                // NaN sorts after every number: "NaN" against "3" gives 1, and "3" against "NaN"
                // gives -1.
                if (sr2.isNaN()) {
                    return -1;
                }
                if (sr1.isNaN()) {
                    return 1;
                }
                if (sr1 < sr2) {
                    return -1;
                } else if (sr1 > sr2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        int result = 0;
        String val1 = n1;
        String val2 = n2;
        if (key.getTrim()) {
            val1 = val1.trim();
            val2 = val2.trim();
        }
        // Reversing compares from the last character: "ab" and "cb" become "ba" and "bc", so they
        // tie on 'b' and 'a' < 'c' decides, giving -1.
        if (key.getRev()) {
            val1 = new StringBuffer(val1).reverse().toString();
            val2 = new StringBuffer(val2).reverse().toString();
        }
        if (key.getNormalize()) {
            result = val1.compareToIgnoreCase(val2);
        } else {
            result = val1.compareTo(val2);
        }
        // getOrder true keeps natural order; false flips the sign for descending order, so "b"
        // against "a" turns 1 into -1 and "b" goes left.
        int order = -1;
        if (key.getOrder()) {
            order = 1;
        }
        result = order * result;
        if (result == 0) {
            return 0;
        } else if (result < 0) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Inserts value below node and returns true when node's subtree grew taller, which the
     * recursive caller uses to update its own balance. node must be non-null, so the caller
     * creates a tree's first DNode. stat selects compareT; otherwise plain case-sensitive
     * compareTo is used, but key is still read when a leaf is created, so it must not be null.
     */
    public boolean insert(DNode node, String value, int counter,
            SortKeys key, Tokenizer toke, boolean stat) {
        int test;
        boolean heightChanged = false;
        if (stat) {
            test = compareT(value, node.getValue(), key, toke);
        } else {
            int cmp = value.compareTo(node.getValue());
            if (cmp < 0) {
                test = -1;
            } else if (cmp > 0) {
                test = 1;
            } else {
                test = 0;
            }
        }
        switch (test) {
            case -1: //Nodul curent este mai mare ca si nodul *top
                // With normalize on, a new leaf stores the lowercased value; when stat is true,
                // compareToIgnoreCase then merges later case variants into that node.
                if (node.getLeft() == null) { // Insereaza un nod
                    if ((key.getNormalize())) {
                        node.setLeft(new DNode(value.toLowerCase(), counter, (int) 0));
                    } else {
                        node.setLeft(new DNode(value, counter, (int) 0));
                    }
                    heightChanged = true;
                } else {
                    heightChanged = insert(node.getLeft(), value, counter, key, toke, stat);
                }

                // Check for necessity to rotate
                if (heightChanged) {
                    // The left subtree grew, so the old balance decides: left-heavy becomes
                    // unbalanced and needs a rotation, even becomes left-heavy and passes the
                    // growth up, right-heavy becomes even and stops it.
                    switch (node.getBalance()) {
                        case -1: // Unbalanced
                            if (node.getLeft().getBalance() == -1) {
                                // ROTATION A
                                String tVal = node.getValue();
                                // Single right rotation by swapping contents: with node C, left
                                // child B and its left child A, node takes B's value and counter
                                // and keeps A on the left; the old B object becomes the right
                                // child holding C, with B's former right subtree on its left and
                                // C's former right subtree on its right.
                                int tCount = node.getCounter();
                                node.setValue(node.getLeft().getValue());
                                node.setCounter(node.getLeft().getCounter());
                                DNode tree1 = node.getLeft();
                                DNode tree2 = node.getRight();
                                node.setLeft(tree1.getLeft());
                                node.setRight(tree1);
                                node.getRight().setLeft(node.getRight().getRight());
                                node.getRight().setRight(tree2);
                                node.getRight().setValue(tVal);
                                node.getRight().setBalance((byte) 0);
                                node.getRight().setCounter(tCount);
                            } else {
                                if (node.getLeft().getBalance() == 0) {
                                    return true;
                                }
                                // ROTATION B
                                String tVal = node.getValue();
                                // Double rotation: node takes the value and counter of its left
                                // child's right child; that grandchild object moves to the right
                                // side carrying node's old value, and its two former subtrees go
                                // to the left child and to the new right child.
                                int tCount = node.getCounter();
                                node.setValue(node.getLeft().getRight().getValue());
                                node.setCounter(node.getLeft().getRight().getCounter());
                                DNode tree1 = node.getLeft().getRight();
                                node.getLeft().setRight(node.getLeft().getRight().getLeft());
                                tree1.setLeft(tree1.getRight());
                                tree1.setRight(node.getRight());
                                node.setRight(tree1);
                                node.getRight().setValue(tVal);
                                node.getRight().setCounter(tCount);
                                // The new balances follow the grandchild's old balance: 1 leaves
                                // the left child at -1, -1 leaves the right child at 1, and 0
                                // leaves both even.
                                if (tree1.getBalance() == 1) {
                                    node.getLeft().setBalance((byte) -1);
                                } else {
                                    node.getLeft().setBalance((byte) 0);
                                }
                                if (tree1.getBalance() == -1) {
                                    node.getRight().setBalance((byte) 1);
                                } else {
                                    node.getRight().setBalance((byte) 0);
                                }
                            }
                            // After either rotation the subtree is back to its height before the
                            // insert, so node is even and no growth is reported upward.
                            node.setBalance((byte) 0);
                            heightChanged = false;
                            break;
                        case 0: // Had equal branches, now L branch is longer
                            node.setBalance((byte) -1);
                            break;
                        case 1: // Had right branch longer, now equal
                            node.setBalance((byte) 0);
                            heightChanged = false;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 0: //Nodul curent este egal cu nodul *top
                // An equal value adds its counter to the existing entry, so inserting counter 2
                // into a node holding 5 leaves 7; the tree shape is unchanged.
                node.setCounter(node.getCounter() + counter);
                heightChanged = false;
                break;

            case 1: //Nodul curent este mai mic ca si nodul *top
                if (node.getRight() == null) { // Insereaza o noua frunza
                    if ((key.getNormalize())) {
                        node.setRight(new DNode(value.toLowerCase(), counter, (int) 0));
                    } else {
                        node.setRight(new DNode(value, counter, (int) 0));
                    }
                    heightChanged = true;
                } else {
                    heightChanged = insert(node.getRight(), value, counter, key, toke, stat);
                }
                // Check for necessity to rotate
                if (heightChanged) {
                    // Mirror of the left case: right-heavy becomes unbalanced, even becomes
                    // right-heavy, and left-heavy becomes even.
                    switch (node.getBalance()) {
                        case -1: // Had left branch longer, now equal
                            node.setBalance((byte) 0);
                            heightChanged = false;
                            break;
                        case 0: // Had equal branches, now R branch is longer
                            node.setBalance((byte) 1);
                            break;
                        case 1: // Unbalanced tree
                            if (node.getRight().getBalance() == 1) {
                                // ROTATION A
                                String tVal = node.getValue();
                                // Single left rotation by swapping contents: node takes its right
                                // child's value and counter, and that child object becomes the
                                // left child holding node's old value.
                                int tCount = node.getCounter();
                                node.setValue(node.getRight().getValue());
                                node.setCounter(node.getRight().getCounter());
                                DNode tree1 = node.getRight();
                                DNode tree2 = node.getLeft();
                                node.setRight(tree1.getRight());
                                node.setLeft(tree1);
                                node.getLeft().setRight(node.getLeft().getLeft());
                                node.getLeft().setLeft(tree2);
                                node.getLeft().setValue(tVal);
                                node.getLeft().setBalance((byte) 0);
                                node.getLeft().setCounter(tCount);
                            } else {
                                if (node.getRight().getBalance() == 0) {
                                    return true;
                                }
                                //ROTATION B
                                String tVal = node.getValue();
                                // Mirror double rotation: node takes the value of its right
                                // child's left child, and that grandchild object becomes the left
                                // child carrying node's old value.
                                int tCount = node.getCounter();
                                node.setValue(node.getRight().getLeft().getValue());
                                node.setCounter(node.getRight().getLeft().getCounter());
                                DNode tree1 = node.getRight().getLeft();
                                node.getRight().setLeft(node.getRight().getLeft().getRight());
                                tree1.setRight(tree1.getLeft());
                                tree1.setLeft(node.getLeft());
                                node.setLeft(tree1);
                                node.getLeft().setValue(tVal);
                                node.getLeft().setCounter(tCount);
                                if (tree1.getBalance() == -1) {
                                    node.getRight().setBalance((byte) 1);
                                } else {
                                    node.getRight().setBalance((byte) 0);
                                }
                                if (tree1.getBalance() == 1) {
                                    node.getLeft().setBalance((byte) -1);
                                } else {
                                    node.getLeft().setBalance((byte) 0);
                                }
                            }
                            node.setBalance((byte) 0);
                            heightChanged = false;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
        }
        return heightChanged;
    }
}
