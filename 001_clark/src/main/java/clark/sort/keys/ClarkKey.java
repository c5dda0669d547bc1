package clark.sort.keys;

/**
 * This interface defines the minimum functionality for all key types of
 * Clark.
 *
 * Current key types are GrammarKey, SimpleKey, SortKey, TableSortKey 
 *
 * @see GrammarKey
 * @see SimpleKey
 * @see SortKey
 * @see TableSortKey
 */
public interface ClarkKey {
  
  /**
   * Mode codes returned by getMode and accepted by migrate. Every migrate implementation switches
   * on these values, so a new code needs a case in each of them.
   */
  static final byte SORT_KEY=0;
  static final byte GRAMMAR_KEY=1;
  static final byte SIMPLE_KEY=2;
  static final byte TABLE_SORT_KEY=3;

  //update the migrate method if you add or remove a key

  public Object getValueAt(int columnIndex);

  public void setValueAt(int columnIndex, Object aValue);

  public String getKey();

  public void setKey(String key_);

  public byte getMode();

  public ClarkKey migrate(byte newMode);
        
}
