package clark.sort.keys;

/**
 * This interface defines the minimum functionality for all 
 * sort keys
 *
 * Current sort key types are SortKey, TableSortKey.
 *
 * @see clark.sort.keys.SortKey
 * @see clark.sort.keys.TableSortKey
 *
 **/

public interface CommonSortKey  {

  public String getKey();

  /**
   * True means ascending order. SortKey has no prefix field, so its getPrefix always returns an
   * empty string.
   */
  public boolean getOrder();
  
  public boolean getRev();
  
  public boolean getTrim();

  public boolean getNumber();
    
  public boolean getNormalize();
  
  public String getTokenizer();
  
  public String getPrefix();

}
