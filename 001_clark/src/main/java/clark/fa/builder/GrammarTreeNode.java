package clark.fa.builder;

import java.util.LinkedList;
import java.util.ListIterator;

public class GrammarTreeNode {
  private boolean		    bHasNegation 	   = false;	
  private LinkedList      children         = null;
  private String          userObject       = null;
  private GrammarTreeNode parent           = null;
  private boolean         bDictCompatible_ = true;

  public GrammarTreeNode(String userObject_) {
    userObject   = userObject_;
  }

  public GrammarTreeNode() {
    children   = new LinkedList();
  }

  public void changeStatusToLeaf(String userObject_) {
    userObject = userObject_;
    children   = null;
  }


  public void add(Object nod) {
    if (children == null) {
      children   = new LinkedList();
    }
    children.add(nod);
  }

  public void addFirst(Object nod) {
    if (children == null) {
      children   = new LinkedList();
    }
    children.addFirst(nod);
  }

  public LinkedList  getChildren() {
    return children;
  }

  public boolean isLeaf() {
    return children == null;
  }

  public GrammarTreeNode getFirstChild() {
    return (GrammarTreeNode)children.getFirst();
  }

  public ListIterator getRemainingChildren() {
    ListIterator iter = children.listIterator();
    iter.next();
    return iter;
  }

  public String getUserObject() {
    return userObject;
  }

  public void setUserObject(String  userObject_) {
    userObject = userObject_;
  }

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    if (children != null) {
      buff.append("<" + userObject + ">\n");
      ListIterator iter = children.listIterator();
      while (iter.hasNext()) {
        buff.append(iter.next().toString());
	  }
      buff.append("</" + userObject + ">\n");
    }
    else {
      if (userObject.length() != 0) {
        char ch = userObject.charAt(0);
		buff.append("text - "+ userObject + ' ' + bHasNegation + " (" + (int)ch + ")\n");
        }
        else
          buff.append("text - EMPTY\n");
    }
    return  buff.toString();
  }

  public void setParent(GrammarTreeNode _parent) {
    parent = _parent;
  }

  public GrammarTreeNode getParent() {
    return parent;
  }

  public GrammarTreeNode removeLastChild() {
    return (GrammarTreeNode)children.remove(children.size() - 1);
  }

  public GrammarTreeNode removeFirstChild() {
    return (GrammarTreeNode)children.remove(0);
  }

  public void setChildAtPos(GrammarTreeNode grtChild, int intPosition) {
    children.set(intPosition, grtChild);
  }

  public static GrammarTreeNode getGTForAll() {
    GrammarTreeNode grtRoot = new GrammarTreeNode("|");
    grtRoot.add(getGTAllEV());
    grtRoot.add(getGTAllTag());
    grtRoot.add(getGTAllTokeVal());
    return grtRoot;
  }

  public static GrammarTreeNode getGTAllEV() {
    GrammarTreeNode grtLittle = null;
    GrammarTreeNode grt0  = null;
    GrammarTreeNode grt1  = null;
    GrammarTreeNode grt1_1= null;
    GrammarTreeNode grt2  = null;

      grtLittle = new GrammarTreeNode(",");
      grt0      = new GrammarTreeNode("\u0007");
      grtLittle.add(grt0);
      grt1      = new GrammarTreeNode("+");
      grt1_1    = new GrammarTreeNode("|");
      grt1_1.add(getGTAllTag());
      grt1_1.add(getGTAllTokeVal());
      grt1.add(grt1_1);
      grtLittle.add(grt1);
      grt2      = new GrammarTreeNode("\u0007");
      grtLittle.add(grt2);

    return grtLittle;
  }


  public static GrammarTreeNode getGTAllTag() {
    return new GrammarTreeNode("\u0001#\u0001");
  }

  public static GrammarTreeNode getGTAllTokeVal() {
    return new GrammarTreeNode("\u0003#\u0003");
  }

  public GrammarTreeNode cloneGT() {
    GrammarTreeNode grtNew = new GrammarTreeNode(getUserObject()); 
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        grtNew.add(((GrammarTreeNode)children.get(i)).cloneGT());
	  }
    }
    return grtNew;
  }

  public GrammarTreeNode negateGT() {
    GrammarTreeNode grtNew = new GrammarTreeNode("~");
    grtNew.add(cloneGT());
    return grtNew;
  }

  public void setNegation() {
    bHasNegation = true;
  }

  public boolean isNegate() {
    return bHasNegation;
  }

  public boolean isDictionaryCompatible() {
    if ( ! isLeaf()) {
      if (userObject.equals("|") || userObject.equals(",")) {
        ListIterator it = children.listIterator();
        while (it.hasNext()) 
        {
          GrammarTreeNode ch = (GrammarTreeNode)it.next();
          if ( ! ch.isDictionaryCompatible())
          {
            bDictCompatible_ = false;
            return bDictCompatible_;
          }
        }  
      }
      else {
        bDictCompatible_ = false;
        return false;
      }
    }
    else
    {
      boolean b = testPureToken(userObject);
      if ( !b ) {
              bDictCompatible_ = b;
                }
      return b;
    }
    return bDictCompatible_;
  } 

  // A pure token is enclosed in the same marker character and has no unescaped wildcards.
  private boolean testPureToken(String toke) {
    if (toke.length() == 0 || toke.charAt(0) != toke.charAt(toke.length()-1)) {
      return false;
    }  
    if (toke.charAt(0) != '\u0003'
    &   toke.charAt(0) != '\u0001'
	&   toke.charAt(0) != '\u0002'
    &   toke.charAt(0) != '\u0007') {
      return false;
    }
    for (int i = 1; i < toke.length() - 1; i++) {
      char ch = toke.charAt(i);
      switch (ch) {
        case '@' :
                  if (toke.charAt(i - 1) != '^') {
                    return false;
                  }
        break;
        case '&' :
                  if (toke.charAt(i - 1) != '^') {
                    return false;
                  }
        break;
        case '%' :
                  if (toke.charAt(i - 1) != '^') {
                    return false;
                  }
        break;
        case '#' :
                  if (toke.charAt(i - 1) != '^') {
                    return false;
                  }
        break;
        case '_' :
                  if (toke.charAt(i - 1) != '^') {
                    return false;
                  }
        break;
        default  : 
                  if  (ch < 0x08 & ch != '\u0007') {
                    return false;
                  }
        break;
      }
    }
    return true;
  }
}
