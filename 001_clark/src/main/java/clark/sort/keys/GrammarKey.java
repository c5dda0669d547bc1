package clark.sort.keys;

import java.io.Serializable;

/**
* The GrammarKey class stores a key name together with its
* normalize clause and tokenizer name.
*
*/

public class GrammarKey implements Serializable, ClarkKey  {

  /**
   * Key name.
   */
  private String key;
  
  /**
   * Normalize textual values.
   */
  private boolean normalize;
  
  /**
   * The tokenizer name. If not found, No Tokenizer 
   * can be used.
   */
  private String tokenizer;

  /**
   * Creates a key for the given expression. The corresponding 
   * clauses are set to their default values. 
   *
   * @param key_ The expression
   */
  public GrammarKey(String key_)
  {
    key = key_;
    normalize = false;
    tokenizer = "[NoTokenizer]";
  }

  /**
   * Copies each field through the getters. The two strings are shared with the source key, which
   * is harmless because strings are immutable.
   */
  public GrammarKey(GrammarKey key)
  {
    this.key = key.getKey();
    this.normalize = key.getNormalize();
    this.tokenizer = key.getTokenizer();
  }

  /**
   * Creates a key for the given column with given parameters.
   *
   * @param key_ The column name
   * @param normalize_ Normalize the text
   * @param tokenizer_ The tokenizer
   */
  public GrammarKey(String key_, boolean normalize_, String tokenizer_) {
    key = key_;
    normalize = normalize_;
    tokenizer = tokenizer_;
  }

  /**
   * Column 0 is the key, 1 the normalize flag as a Boolean and 2 the tokenizer name. Any other
   * index returns an empty string.
   */
  public Object getValueAt(int columnIndex) {
    Object o="";
    if (columnIndex==0) {
      o=key;
    } else if (columnIndex==1) {
      o=new Boolean(normalize);
    } else if (columnIndex==2) {
      o=tokenizer;
    }
    return o;
  }

  /**
   * The value must have the type getValueAt returns for that column, or the cast throws
   * ClassCastException. Other indexes are ignored.
   */
  public void setValueAt(int columnIndex, Object aValue) {
    if (columnIndex==0) {
      // Only this path trims the key; setKey stores it as given. A null value throws
      // NullPointerException here.
      key = ((String)aValue).trim();
    } else if (columnIndex==1) {
      normalize=((Boolean)aValue).booleanValue();
    } else if (columnIndex==2) {
      tokenizer = (String)aValue;
    }
  }
  
  public byte getMode() { return ClarkKey.GRAMMAR_KEY; }
  
  /**
   * Migrates the key to the corresponding mode key type.
   */
  public ClarkKey migrate(byte newMode)
  {
    // The clauses a GrammarKey lacks get defaults: ascending order, reverse, trim and number off,
    // and an empty prefix for a TableSortKey. An unknown mode returns null.
    ClarkKey kkey=null;
    switch (newMode) {
      case ClarkKey.SORT_KEY: {
        kkey=new SortKey(key, true, false, false, false, normalize, tokenizer);
        break;
      }
      case ClarkKey.GRAMMAR_KEY: {
        kkey=new GrammarKey(key, normalize, tokenizer);
        break;
      }
      case ClarkKey.SIMPLE_KEY: {
        kkey=new SimpleKey(key);
        break;
      }
      case ClarkKey.TABLE_SORT_KEY: {
        kkey=new TableSortKey("",key, true, false, false, false, normalize,
                              tokenizer);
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
   * Returns the normalize clause.
   *
   * @return true if normalize, false otherwise
   */
  public boolean getNormalize() {
    return normalize;
  }

  /**
   * Returns the tokenizer given for this column.
   *
   * @return the tokenizer
   */
  public String getTokenizer() {
    return tokenizer;
  }

  /**
   * Sets the key name.
   *
   * @param new key name
   */
  public void setKey(String key_) {
    key = key_;
  }

  /**
   * Sets the normalize clause.
   *
   * @param new normalize
   */
  public void setNormalize(boolean normalize_) {
    normalize=normalize_;
  }

  /**
   * Sets the tokenizer name.
   *
   * @param new tokenizer
   */
  public void setTokenizer(String tokenizer_) {
    tokenizer=tokenizer_;
  }
  

 }
