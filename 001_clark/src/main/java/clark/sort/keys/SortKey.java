package clark.sort.keys;

import java.io.Serializable;

/**
* The SortKey class is used to store sorting variables.
* <p>
* An expression string is paired with the boolean clauses
* that create the sort key. It has no prefix.
* 
*/

public class SortKey implements Serializable, ClarkKey,CommonSortKey  {

  /**
   * Sort expression.
   */
  private String key;
  
  /**
   * Sort order.
   */
  private boolean order;
  
  /**
   * Reversed concatenation of the sort key.
   */
  private boolean rev;
  
  /**
   * Trim strings.
   */
  private boolean trim;
  
  /**
   * Sort as number.
   */
  private boolean number;
  
  /**
   * Normalize the strings.
   */
  private boolean normalize;
  
  /**
   * The tokenizer name. If not found, No Tokenizer 
   * can be used.
   */
  private String tokenizer;

  /**
   * Creates a sort key for the given expression. The corresponding 
   * clauses are set to their default values. 
   *
   * @param key_ The sort expression
   */
  public SortKey(String key_)
  {
    // Defaults are ascending order, all flags off and [NoTokenizer]. The migrate methods in the
    // other key classes use the same values.
    key = key_;
    order = true;
    rev = false;
    trim = false;
    number = false;
    normalize = false;
    tokenizer = "[NoTokenizer]";
  }

  /**
   * Copies each field through the getters, so the copy can be changed without affecting the source
   * key.
   */
  public SortKey(SortKey key)
  {
    this.key = key.getKey();
    this.order = key.getOrder();
    this.rev = key.getRev();
    this.trim = key.getTrim();
    this.number = key.getNumber();
    this.normalize = key.getNormalize();
    this.tokenizer = key.getTokenizer();
  }

  /**
   * Creates a sort key for the given expression with given parameters.
   *
   * @param key_ The sort expression
   * @param order_ Sort order
   * @param rev_ Reverse concatenation of the sort key
   * @param trim_ Trim the strings before sorting
   * @param number_ Treat numbers according to their mathematical value
   * @param normalize_ Normalize the textual value
   * @param tokenizer_ The name of the Clark tokenizer to use. If not found 
   * No Tokenizer is assumed
   */
  public SortKey(String key_, boolean order_, boolean rev_, boolean trim_, 
                         boolean number_, boolean normalize_, String tokenizer_) {
    key = key_;
    order = order_;
    rev = rev_;
    trim = trim_;
    number = number_;
    normalize = normalize_;
    tokenizer = tokenizer_;
  }

  /**
   * Columns are 0 key, 1 order as "Asc" or "Desc", then reverse, trim, number and normalize as
   * Booleans in 2 to 5, and 6 tokenizer. Any other index returns an empty string.
   */
  public Object getValueAt(int columnIndex) {
    Object o="";
    if (columnIndex==0) {
      o=key;
    } else if (columnIndex==1) {
      if (order) o="Asc"; else o="Desc";
    } else if (columnIndex==2) {
      o=new Boolean(rev);
    } else if (columnIndex==3) {
      o=new Boolean(trim);
    } else if (columnIndex==4) {
      o=new Boolean(number);
    } else if (columnIndex==5) {
      o=new Boolean(normalize);
    } else if (columnIndex==6) {
      o=tokenizer;
    }
    return o;
  }

  /**
   * Each value must have the type getValueAt returns for that column. Other indexes are ignored.
   */
  public void setValueAt(int columnIndex, Object aValue) {
    if (columnIndex==0) {
      // Only this path trims the key; setKey stores it as given.
      key = ((String)aValue).trim();
    } else if (columnIndex==1) {
      // Only exactly "Asc" gives ascending order. Any other value, including "asc", makes the key
      // descending, and null throws NullPointerException.
      order = aValue.equals("Asc");
    } else if (columnIndex==2) {
      rev = ((Boolean)aValue).booleanValue();
    } else if (columnIndex==3) {
      trim = ((Boolean)aValue).booleanValue();
    } else if (columnIndex==4) {
      number = ((Boolean)aValue).booleanValue();
    } else if (columnIndex==5) {
      normalize=((Boolean)aValue).booleanValue();
    } else if (columnIndex==6) {
      tokenizer = (String)aValue;
    }
  }
  
  public byte getMode() { return ClarkKey.SORT_KEY; }
  
  /**
   * Migrates the sort key to the corresponding mode key type.
   */
  public ClarkKey migrate(byte newMode)
  {
    // A GrammarKey keeps only the key, normalize and tokenizer, and a SimpleKey only the key. A
    // TableSortKey gets an empty prefix. An unknown mode returns null.
    ClarkKey kkey=null;
    switch (newMode) {
      case ClarkKey.SORT_KEY: {
        kkey=new SortKey(key, order, rev, trim, number, normalize,tokenizer);
        break;
      }
      case ClarkKey.GRAMMAR_KEY: {
        kkey=new GrammarKey(key,normalize,tokenizer);
        break;
      }
      case ClarkKey.SIMPLE_KEY: {
        kkey=new SimpleKey(key);
        break;
      }
      case ClarkKey.TABLE_SORT_KEY: {
        kkey=new TableSortKey("",key, order, rev, trim, number, normalize,tokenizer);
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
   * Returns the sort order.
   *
   * @return true if non descending, false otherwise
   */
  public boolean getOrder() {
    return order;
  }

  /**
   * Returns the reverse clause.
   *
   * @return true if reverse, false otherwise
   */
  public boolean getRev() {
    return rev;
  }

  /**
   * Returns the trim clause.
   *
   * @return true if trim, false otherwise
   */
 public boolean getTrim() {
   return trim;
 }

 /**
  * Returns the number clause.
  *
  * @return true if number, false otherwise
  */
  public boolean getNumber() {
    return number;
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
   * Returns the tokenizer given for this sort column.
   *
   * @return the tokenizer
   */
  public String getTokenizer() {
    return tokenizer;
  }
  
  /**
   * Returns always an empty string.
   *
   * @return prefix
   */
  public String getPrefix(){ return "";}

  /**
   * Sets the key name.
   *
   * @param new key name
   */
  public void setKey(String key_) {
    key = key_;
  }

  /**
   * Sets the sort order.
   *
   * @param true if ascending, false descending
   */
  public void setOrder(boolean order_) {
    order=order_;
  }

  /**
   * Sets the reverse clause.
   *
   * @param new reverse
   */
  public void setRev(boolean rev_) {
    rev=rev_;
  }

  /**
   * Sets the trim clause.
   *
   * @param new trim
   */
  public void setTrim(boolean trim_) {
    trim=trim_;
  }

  /**
   * Sets the number clause.
   *
   * @param new number
   */
  public void setNumber(boolean number_) {
    number=number_;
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
