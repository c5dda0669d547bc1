/*
 * Declares what every multitool operator provides: a type code, descriptions, a name, XML
 * serialization under a parent element, a named-property lookup and a factory for the
 * ClarkProcessor that applies it.
 */
package clark.multiApply.multitool.operators;

import clark.multiApply.ClarkProcessor;

import org.w3c.dom.Element;

public interface Operator {
  /**
   * FactoryOperator.encodeTypeOperator stores these type codes as text, and decodeTypeOperator
   * maps them back.
   */
  public  static final short XPATH_REMOVE = 1;
  public  static final short XPATH_RENAME = 2;
  public  static final short XPATH_EXTRACT = 3;
  public  static final short INSERT_ATTR = 4;
  public  static final short INSERT_CHILD = 5;
  public  static final short INSERT_PARENT = 6;
  public  static final short INSERT_SIBLING = 7;  

  short getType();
  String getDescr();
  void setOperName(String name);
  String getOperName();
  String getInfo();
  public Element toXML(Element parent);
  ClarkProcessor createProcessor()throws Exception;
  Object getProperty(String propertyName);
}
