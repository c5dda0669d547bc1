package clark.multiApply.multitool;

import java.util.Vector;

/**
 * The undo stack shared by the processors of one multiquery run. Every processor pushes the
 * events of its changes under its tool ID; the entries of one query form a block on top of the
 * stack, and popEvent hands back only entries of that block, so a processor never undoes what an
 * earlier query did.
 */
public class BacktrackStack
{
  /** One pushed event: the tool that recorded it, the query block it belongs to, and the event. */
  public static class Entry
  {
    public int toolID;
    public int block;
    public Object event;

    public Entry(int toolID, int block, Object event)
    {
      this.toolID = toolID;
      this.block = block;
      this.event = event;
    }
  }

  private Vector<Entry> entries = new Vector<Entry>();
  /** the block new entries go to: the position of the query now applied or undone */
  private int block = 0;

  /** Sets the block to which the following events belong (and from which popEvent takes). */
  public void setBlock(int block) { this.block = block; }

  public int getBlock() { return block; }

  /**
   * Pushes an event of the given tool. An Entry taken off before (as the grammar backtracking does)
   * goes back as it is.
   */
  public void addEvent(int toolID, Object event)
  {
    // A re-pushed Entry keeps its own tool and block: the toolID argument and the current block
    // are ignored.
    if (event instanceof Entry) entries.add((Entry) event);
    else entries.add(new Entry(toolID, block, event));
  }

  /**
   * Takes off the top entry if it was pushed by the given tool in the current block.
   * @return the entry, or null when the stack holds no more entries of this tool and block
   */
  public Entry popEvent(int toolID)
  {
    if (entries.isEmpty()) return null;
    Entry top = entries.lastElement();
    // Stops at an entry of another tool, even within this block, rather than searching below it.
    if (top.toolID != toolID || top.block != block) return null;
    entries.remove(entries.size() - 1);
    return top;
  }

  /** true when the current block holds no entries */
  public boolean isBlockEmpty()
  {
    // Only the top entry is looked at. This relies on the entries of one block lying together on
    // top of the stack.
    return entries.isEmpty() || entries.lastElement().block != block;
  }

  /** drops the entries of the current block without undoing them */
  public void dropBlock()
  {
    while (!isBlockEmpty()) entries.remove(entries.size() - 1);
  }

  public int size() { return entries.size(); }

  public void clear() { entries.clear(); }
}
