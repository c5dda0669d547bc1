package clark.sort.keys;

import java.io.Serializable;

/**
* The SimpleKey class is used to store solely the key name and it is used 
* where the operation does not need to "know" further information  
* about the data.
*
*/

public class SimpleKey implements Serializable, ClarkKey  {

  /**
   * Column name. 
   */
  private String key;

  /**
   * Creates a simple key with the given column name.
   */
  public SimpleKey(String key_)
  {
    key=key_;
  }

  /**
   * The key is the only column, so every index reads and writes it.
   */
  public Object getValueAt(int columnIndex) {
    return key;
  }

  /**
   * The value must be a String, or the cast throws ClassCastException. It is trimmed here, unlike
   * in setKey.
   */
  public void setValueAt(int columnIndex, Object aValue) {
      key = ((String)aValue).trim();
  }

  public byte getMode() { return ClarkKey.SIMPLE_KEY; }
  
  /**
   * Migrates the key to the corresponding mode key type.
   */
  public ClarkKey migrate(byte newMode)
  {
    // Converting fills every other clause with a default: ascending order, all flags off,
    // [NoTokenizer] and an empty prefix. An unknown mode returns null.
    ClarkKey kkey=null;
    switch (newMode) {
      case ClarkKey.SORT_KEY: {
        kkey=new SortKey(key, true, false, false, false, false,"[NoTokenizer]");
        break;
      }
      case ClarkKey.GRAMMAR_KEY: {
        kkey=new GrammarKey(key,false,"[NoTokenizer]");
        break;
      }
      case ClarkKey.SIMPLE_KEY: {
        kkey=new SimpleKey(key);
        break;
      }
      case ClarkKey.TABLE_SORT_KEY: {
        kkey=new TableSortKey("",key, true, false, false, false, false,"[NoTokenizer]");
        break;
      }
    }
    return kkey;
  }

  /**
   * Returns the expression.
   *
   * @return key expression
   */
  public String getKey() {
    return key;
  }

  /**
   * Sets the key name.
   *
   * @param new key name
   */
  public void setKey(String key_) {
    key = key_;
  }
  

 }
