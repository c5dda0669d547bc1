/*
 * Rebuilds operators from their saved XML form and maps operator type codes to and from the
 * strings stored in the type attribute. createOperator decodes that attribute and validates the
 * xpath attribute by compiling it. It then reads the type-specific attributes or child elements
 * and constructs the matching operator. An unrecognized type string decodes to -1, matches no
 * branch and yields null. encodeTypeOperator and decodeTypeOperator are inverses for the seven
 * known codes.
 */
package clark.multiApply.multitool.operators;

import clark.xpath.MainXPath;

import org.w3c.dom.Element;

public class FactoryOperator {

  /**
   * These are the attribute names read from saved operators and the type strings written by
   * encodeTypeOperator. Matching is exact and case-sensitive, so "Insert child" differs from
   * "Insert Child".
   */
  public final static String DIR = "dir";
  public final static String INSERT_SIBLING = "Insert Sibling";
  public final static String INSERT_PARENT = "Insert Parent";
  public final static String POS = "pos";
  public final static String DATA = "data";
  public final static String INSERT_CHILD = "Insert child";
  private final static String INSERT_ATTR = "Insert Attr";
  private final static String EXTRACT = "extract";
  private final static String INCLUDETREE = "includetree";
  public final static String RENAME = "rename";
  public final static String REMOVE = "remove";
  public final static String TAGNAME = "tagname";
  public final static String DELSUBTREE = "delsubtree";
  public final static String XPATH = "xpath";
  public final static String TYPE = "type";

  public static Operator createOperator(Element xml) throws Exception{
    short type = decodeTypeOperator(xml.getAttribute(TYPE));

    Operator operator = null;
    if(type==Operator.XPATH_REMOVE){
      String xpath = xml.getAttribute(XPATH);
      // Compiling only checks the expression: the compiled form is discarded, and any parse error
      // becomes a fixed message without the original detail.
      try{
        MainXPath.compile(xpath);
      }
      catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator operator!\n");
      }
      // Only the exact value "y" turns subtree deletion on. A missing attribute reads as an empty
      // string and gives false.
      boolean remtree = xml.getAttribute(DELSUBTREE).equals("y");
      operator = new XPathRemoveOperator(xpath,remtree);
    }

    if(type==Operator.XPATH_RENAME){
      String xpath = xml.getAttribute(XPATH);
      String newName = xml.getAttribute(TAGNAME);
      try{
        MainXPath.compile(xpath);
      }
      catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator operator!\n");
      }
      operator = new XPathRenameOperator(xpath,newName);


    }

    if(type==Operator.XPATH_EXTRACT){
      String xpath = xml.getAttribute(XPATH);
      boolean includeSubTree = xml.getAttribute(INCLUDETREE).equals("y");
      try{
        MainXPath.compile(xpath);
      }
      catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator Extract!\n");
      }
      operator = new XPathExtract(xpath,includeSubTree);


    }
    if(type==Operator.INSERT_ATTR){
      String xpath = xml.getAttribute(XPATH);
      String value = "";
      String name = "";
      try{
        MainXPath.compile(xpath);
      }
      catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator InsertAttribute");
      }
      // Missing newAttr or newAttrVal attributes read as empty strings rather than null.
      value = xml.getAttribute("newAttrVal");
      name = xml.getAttribute("newAttr");
      operator = new XPathInsertAttrOperator(xpath,name,value);

    }
    if(type==Operator.INSERT_CHILD){

      String xpath = xml.getAttribute(XPATH);
      try{
        MainXPath.compile(xpath);
      }
      catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator Insert Child");
      }
      // These defaults apply when no child element carries a data attribute: an element node at
      // position 0 with empty data.
      int nodeType = 0;
      int position = 0;
      final int size = xml.getChildNodes().getLength();
      Element current = (Element) xml.getFirstChild();
      String data = "";
      for(int i = 0;i<size;i++){
        if(current.hasAttribute(DATA)){
          data = current.getAttribute(DATA);
          // A type attribute of exactly "element" gives node type 0, and any other value gives 1.
          // pos must be a decimal integer, or Integer.parseInt throws NumberFormatException.
          nodeType = current.getAttribute(TYPE).equals("element")?0:1;
          position = Integer.parseInt(current.getAttribute(POS));
        }
        else
          current = (Element) current.getNextSibling();
      }
      operator = new XPathInsertChildOperator(xpath,nodeType,data,position);

    }
    if(type == Operator.INSERT_PARENT){
      String xpath = xml.getAttribute(XPATH);
      try{
        MainXPath.compile(xpath);
      }catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator Insert Parent!");
      }

      xml.getChildNodes().getLength();
      Element current = (Element) xml.getFirstChild();
      // The new parent's name is the tag of the element toXML wrote; the MultiQuery Manager puts
      // the operator's name as text after it.
      String name = current.getNodeName();
      // The operator receives only the new parent's tag name; no attributes of that element are
      // read.
      operator = new XPathInsertParentOperator(xpath, name);
    }
    if(type == Operator.INSERT_SIBLING){
      String xpath = xml.getAttribute(XPATH);
      try{
        MainXPath.compile(xpath);
      }catch(Exception e){
        throw new Exception("Invalid conditional XPath for Operator Insert Sibling!");
      }
      Element current = (Element)(xml).getFirstChild();
      String name ="";
      int elem = 0;
      boolean next = false;
      // Each element child overwrites name, type and direction, so the last one's values win.
      for(int i = 0; i < xml.getChildNodes().getLength();i++){
        final String data = current.getAttribute(DATA);
        if(data != null){
          name = current.getAttribute(DATA);
          elem = current.getAttribute(TYPE).equals("element")?0:1;
          // A dir value of "n" sets next to true, and any other value, including a missing one,
          // makes it false.
          next = current.getAttribute(DIR).equals("n");
        }
      // the operator's name, as text, may follow the elements
      if (!(current.getNextSibling() instanceof Element)) break;
      current = (Element)current.getNextSibling();
      }

      operator = new XPathInsertSiblingOperator(xpath,elem,name,next);



      }
    return operator;
  }

    /**
     * Maps a type code to its stored string, the inverse of decodeTypeOperator. An unknown code
     * gives an empty string, which decodes back to -1.
     */
    public static String encodeTypeOperator(short type){
    switch(type){
      case Operator.XPATH_REMOVE:
        return REMOVE;
      case Operator.XPATH_RENAME:
        return RENAME;
      case Operator.XPATH_EXTRACT:
        return EXTRACT;
      case Operator.INSERT_ATTR:
        return INSERT_ATTR;
      case Operator.INSERT_CHILD:
        return INSERT_CHILD;
      case Operator.INSERT_PARENT:
        return INSERT_PARENT;
      case Operator.INSERT_SIBLING:
        return INSERT_SIBLING;        
      default:
        return "";
    }
  }

  /**
   * Returns -1 for any unrecognized text, which createOperator turns into a null operator. A null
   * argument throws NullPointerException from equals.
   */
  public static short decodeTypeOperator(String text){
    if(text.equals(RENAME)){
      return Operator.XPATH_RENAME;
    }
    if(text.equals(REMOVE)){
      return Operator.XPATH_REMOVE;
    }
    if(text.equals(EXTRACT)){
      return Operator.XPATH_EXTRACT;
    }
    if(text.equals(INSERT_ATTR)){
        return Operator.INSERT_ATTR;
      }
      if(text.equals(INSERT_CHILD)){
        return Operator.INSERT_CHILD;
      }
      if(text.equals(INSERT_PARENT)){
        return Operator.INSERT_PARENT;
      }
      if(text.equals(INSERT_SIBLING)){
        return Operator.INSERT_SIBLING;
      }        
    return -1;
  }
}
