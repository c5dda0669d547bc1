package clark.sort.keys;

import java.io.Serializable;

/**
* The TableSortKey class is used to store sort key variables.
* <p>
* Besides the sort clauses, this key class has an extra field 
* to store the prefix code of the key.
*
* <p>
* 
* An expression string is paired with a prefix code, which is 
* empty if not specified. Then, the boolean clauses that create 
* the sort key.
*
*/

public class TableSortKey implements Serializable, ClarkKey, CommonSortKey  {

  /**
   * Prefix code.
   */
  private String prefix;
  
  /**
   * Sort expression.
   */
  private String key;
  
  /**
   * Sort order.
   */
  private boolean order;
  
  /**
   * Concatenate in backward order of the sort key.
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
   * Normalize textual values.
   */
  private boolean normalize;
  
  /**
   * The tokenizer name. If not found, No Tokenizer 
   * can be used.
   */
  private String tokenizer;

  /**
   * Creates a sort key for the given expression. The corresponding clauses 
   * are set to their default values. 
   *
   * @param key_ The sort expression
   */
  public TableSortKey(String key_)
  {
    // The prefix starts empty, which KeyLoader accepts as a valid prefix. The other defaults are
    // the same as in SortKey.
    prefix="";
    key = key_;
    order = true;
    rev = false;
    trim = false;
    number = false;
    normalize = false;
    tokenizer = "[NoTokenizer]";
  }

  /**
   * Copy method.
   */
  public TableSortKey(TableSortKey key)
  {
    // Copies each field through the getters, the prefix included.
    this.prefix = key.getPrefix();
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
   * @param prefix_ The prefix code
   * @param key_ The sort expression
   * @param order_ Sort order
   * @param rev_ Reverse concatenation of the sort key
   * @param trim_ Trim the strings before sorting
   * @param number_ Treat numbers according to their mathematical value
   * @param normalize_ Normalize the textual values
   * @param tokenizer_ The name of the Clark tokenizer to use. If not found No Tokenizer is assumed
   */
  public TableSortKey(String prefix_, String key_, boolean order_, boolean rev_,
   boolean trim_, boolean number_, boolean normalize_,String tokenizer_)
  {
    prefix=prefix_;
    key = key_;
    order = order_;
    rev = rev_;
    trim = trim_;
    number = number_;
    normalize = normalize_;
    tokenizer = tokenizer_;
  }

  /**
   * Columns are shifted by one from SortKey, because column 0 holds the prefix. So order is column
   * 2 and the tokenizer column 7. Any other index returns an empty string.
   */
  public Object getValueAt(int columnIndex) {
    Object o="";
    if (columnIndex==0) {
      o=prefix;
    } else if (columnIndex==1) {
      o=key;
    } else if (columnIndex==2) {
      if (order) o="Asc"; else o="Desc";
    } else if (columnIndex==3) {
      o=new Boolean(rev);
    } else if (columnIndex==4) {
      o=new Boolean(trim);
    } else if (columnIndex==5) {
      o=new Boolean(number);
    } else if (columnIndex==6) {
      o=new Boolean(normalize);
    } else if (columnIndex==7) {
      o=tokenizer;
    }
    return o;
  }

  /**
   * Each value must have the type getValueAt returns for that column. Other indexes are ignored.
   */
  public void setValueAt(int columnIndex, Object aValue) {
    if (columnIndex==0) {
      prefix = ((String)aValue);
    } else if (columnIndex==1) {
      // Only this path trims the key; setKey stores it as given.
      key = ((String)aValue).trim();
    } else if (columnIndex==2) {
      // Only exactly "Asc" gives ascending order. Any other value makes the key descending, and
      // null throws NullPointerException.
      order = aValue.equals("Asc");
    } else if (columnIndex==3) {
      rev = ((Boolean)aValue).booleanValue();
    } else if (columnIndex==4) {
      trim = ((Boolean)aValue).booleanValue();
    } else if (columnIndex==5) {
      number = ((Boolean)aValue).booleanValue();
    } else if (columnIndex==6) {
      normalize=((Boolean)aValue).booleanValue();
    } else if (columnIndex==7) {
      tokenizer = (String)aValue;
    }
  }
  
  public byte getMode() { return ClarkKey.TABLE_SORT_KEY; }
  
  /**
   * Migrates the sort key to the corresponding mode key type.
   */
  public ClarkKey migrate(byte newMode)
  {
    // Converting to any other mode drops the prefix, and a GrammarKey or SimpleKey also loses the
    // sort clauses. An unknown mode returns null.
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
        // A new instance is returned even for the same mode, so the result can be changed without
        // affecting this key.
        kkey=new TableSortKey(prefix,key, order, rev, trim, number, normalize,tokenizer);
        break;
      }
    }
    return kkey;
  }

  /**
   * Returns the prefix code.
   *
   * @return the prefix code
   */
  public String getPrefix() {
    return prefix;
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
   * Sets the key prefix.
   *
   * @param new key prefix
   */
  public void setPrefix(String prefix_) {
    prefix = prefix_;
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
