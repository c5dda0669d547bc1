/*
 * Stores an operator's display name, which subclasses can set and read.
 */
package clark.multiApply.multitool.operators;

public abstract class AbstractOperator {
  protected String op_name;
  public void setOperName(String name){op_name=name;}
  public String getOperName(){return op_name;}
}
