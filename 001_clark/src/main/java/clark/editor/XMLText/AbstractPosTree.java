/*
 * Keeps an ordered tree of PosTree nodes in which each parent holds its children in an array and
 * each child also keeps parent, previous-sibling and next-sibling links. insert, add and remove
 * rebuild the array and repair those links together, so sibling links always match array order.
 * The navigation methods rely on that: preorder steps, leaf steps and paths walk parent and
 * sibling links rather than the arrays. Every node is cast to PosTree, so instances must be
 * PosTree objects.
 */
package clark.editor.XMLText;

public class AbstractPosTree {

  protected PosTree parent = null;
  private PosTree[] children = null;
  protected PosTree nextSibling = null;
  protected PosTree previousSibling = null;

  /**
   * Detaches newChild from any old parent, then builds an array one longer. For example, children
   * [A,B,C] with pos 1 becomes [A,X,B,C], and the links are set so that A.next=X, X.prev=A,
   * X.next=B and B.prev=X. When the list is empty, pos is ignored.
   */
  public void insert(PosTree newChild, int pos) {

    if (newChild.parent != null)
      newChild.removeFromParent();
    newChild.parent = (PosTree)this;

    if (children == null) {
      children = new PosTree[1];
      children[0] = newChild;
    } else {
      PosTree[] newCh = new PosTree[children.length+1];
      if (pos > 0) {
        System.arraycopy(children, 0, newCh, 0, pos);
        // The sibling links are set on the old array, which still holds the neighbours at pos-1
        // and pos.
        children[pos-1].nextSibling = newChild;
        newChild.previousSibling = children[pos-1];
      }
      if (pos < children.length) {
        System.arraycopy(children, pos, newCh, pos+1,children.length - pos);
        children[pos].previousSibling = newChild;
        newChild.nextSibling = children[pos];
      }
      newCh[pos] = newChild;
      children = newCh;
    }

  }

  /**
   * Drops the child at pos and joins its neighbours. For example, removing index 1 from [A,B,C]
   * gives [A,C] with A.next=C and C.prev=A. The last child leaves children null, not an empty
   * array.
   */
  public void remove(int pos) {

    PosTree refChild = children[pos];
    refChild.parent = null;

    if (children.length == 1)
      children = null;
    else {
      PosTree[] newCh = new PosTree[children.length - 1];
      if (pos > 0) {
        System.arraycopy(children, 0, newCh, 0, pos);
        children[pos-1].nextSibling = refChild.nextSibling;
      }
      if (pos < children.length - 1) {
        System.arraycopy(children, pos + 1, newCh, pos,
                         newCh.length - pos);
        children[pos+1].previousSibling = refChild.previousSibling;
      }
      children = newCh;
    }

    // clear the removed child's sibling links
    refChild.nextSibling = null;
    refChild.previousSibling = null;

  }

  public void setParent(PosTree newParent) {
    parent = newParent;
  }

  public PosTree getParent() {
    return parent;
  }

  public PosTree getChildAt(int index) {
    return children[index];
  }

  public int getChildCount() {
    if (children == null)
      return 0;
    return children.length;
  }

  public int getIndex(PosTree child) {
    for (int i=0; i<children.length; i++)
      if (children[i] == child) return i;
    return -1;
  }

  public void removeFromParent() {
    if (parent!=null)
      parent.remove((PosTree)this);
  }

  public void remove(PosTree child) {
    remove(getIndex(child));
  }

  public void add(PosTree newChild) {

    if (newChild.parent != null)
      newChild.removeFromParent();
    newChild.parent = (PosTree)this;

    if (children == null) {
      children = new PosTree[1];
      children[0] = newChild;
    } else {
      PosTree[] newCh = new PosTree[children.length+1];
      System.arraycopy(children, 0, newCh, 0, children.length);
      int prevPos = newCh.length - 1;
      newCh[prevPos] = newChild;
      // newCh[prevPos-1] is the old last child, which becomes the new child's previous sibling.
      newChild.previousSibling = newCh[prevPos - 1];
      newCh[prevPos - 1].nextSibling = newChild;
      newChild.nextSibling = null;
      children = newCh;
    }

  }

  /**
   * Counts parent links up to the root, so the root is level 0 and its children are level 1.
   */
  public int getLevel() {
    AbstractPosTree ancestor = (AbstractPosTree)this;
    int level = 0;
    while (ancestor.parent != null) {
      ancestor = ancestor.parent;
      level++;
    }
    return level;
  }

  /**
   * Fills the array from its end back toward the start while climbing parents, so res[0] is the
   * root and the last slot is this node.
   */
  public PosTree[] getPath() {
    int level = getLevel();
    PosTree[] res = new PosTree[level+1];
    PosTree node = (PosTree)this;
    for (int i=0; i < res.length; i++) {
      res[res.length-i-1] = node;
      node = node.parent;
    }
    return res;
  }

  public PosTree getRoot() {
    AbstractPosTree root = (AbstractPosTree)this;
    while (root.parent != null)
      root = root.parent;
    return (PosTree)root;
  }

  public boolean isRoot() {
    return parent == null;
  }

  /**
   * Gives the next node in preorder: the first child, else the next sibling, else the next sibling
   * of the nearest ancestor that has one. Returns null after the last node.
   */
  public PosTree getNextNode() {
    if (children!=null && children.length>0) {
      // if node has children, return leftmost child
      return children[0];
    } else if (nextSibling!=null) {
      // next sibling of this node, if exsists
      return nextSibling;
    } else {
      // search first next sibling of any ancestors
      PosTree aNode = parent;
      while (aNode != null) {
        if (aNode.nextSibling != null)
          return aNode.nextSibling;
        aNode = aNode.parent;
      }
    }
    return null;
  }

  /**
   * Reverse preorder: the previous sibling's deepest last descendant, or the parent when there is
   * no previous sibling.
   */
  public PosTree getPreviousNode() {
    if (parent==null)
      return null; // root node
    PosTree prevSibling = previousSibling;
    if (prevSibling==null)
      return parent;
    if (prevSibling.getChildCount()==0)
      return prevSibling;
    return prevSibling.getLastLeaf();
  }

  public PosTree getFirstChild() {
    if (getChildCount()==0)
      return null;
    else
      return children[0];
  }

  public PosTree getLastChild() {
    if (getChildCount()==0)
      return null;
    else
      return children[children.length-1];
  }

  public PosTree getChildAfter(PosTree aChild) {
    if (aChild.parent!=this)
      throw new IllegalArgumentException("node is not a child");

    return aChild.nextSibling;
  }

  public PosTree getChildBefore(PosTree aChild) {
    if (aChild.parent!=this)
      throw new IllegalArgumentException("node is not a child");

    return aChild.previousSibling;
  }

  public PosTree getNextSibling() {
    return nextSibling;
  }

  public PosTree getPreviousSibling() {
    return previousSibling;
  }

  public boolean isLeaf() {
    return (getChildCount()==0);
  }

  public PosTree getFirstLeaf() {
    AbstractPosTree node = this;
    while (!node.isLeaf())
      node = (AbstractPosTree)node.getFirstChild();
    return (PosTree)node;
  }

  public PosTree getLastLeaf() {
    AbstractPosTree node = this;
    while (!node.isLeaf())
      node = (AbstractPosTree)node.getLastChild();
    return (PosTree)node;
  }

  /**
   * Climbs until some ancestor has a next sibling, then descends to that sibling's first leaf. A
   * root yields null.
   */
  public PosTree getNextLeaf() {
    if (parent==null)
      return null;
    if (nextSibling!=null)
      return nextSibling.getFirstLeaf();
    else
      return parent.getNextLeaf();
  }

  public PosTree getPreviousLeaf() {
    if (parent==null)
      return null;
    if (previousSibling!=null)
      return previousSibling.getLastLeaf();
    else
      return parent.getPreviousLeaf();
  }

}
