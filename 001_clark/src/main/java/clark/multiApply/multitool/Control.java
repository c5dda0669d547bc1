package clark.multiApply.multitool;

/**
 * A control entry of a multiquery: a conditional or plain jump to the entry labelled by target.
 * IF and IF_NOT test an XPath, IF_CHANGED and IF_NOT_CHANGED test whether the last query changed
 * the document, GOTO always jumps. The target "&lt;break&gt;" ends the run.
 */
public class Control
{
  /**
   * Saved by name through getDescrNorm, so the names matter more than these numbers.
   */
  public static final short IF = 1;
  public static final short IF_NOT = 2;
  public static final short IF_CHANGED = 3;
  public static final short IF_NOT_CHANGED = 4;
  public static final short GOTO = 5;

  /**
   * Chosen so that it cannot be mistaken for a real entry label.
   */
  public static final String BREAK_TARGET = "<break>";

  public short type;
  public String xpath;
  public String target;

  public Control(short type_, String xpath_, String target_)
  {
    type = type_;
    xpath = xpath_;
    target = target_;
  }

  /** builds a control of the type named by descr (as given by getDescr or getDescrNorm) */
  public Control(String descr)
  {
    // Example: " if not" becomes "if_not", which decodes to IF_NOT. An unknown name gives type -1,
    // and getDescrNorm then gives "".
    this(decodeType(descr.trim().replace(' ', '_')), "", "");
  }

  /** the name under which the type is saved */
  public String getDescrNorm()
  {
    switch (type)
    {
      case IF: return "IF";
      case IF_NOT: return "IF_NOT";
      case IF_CHANGED: return "IF_CHANGED";
      case IF_NOT_CHANGED: return "IF_NOT_CHANGED";
      case GOTO: return "GOTO";
      default: return "";
    }
  }

  /** the name shown to the user */
  public String getDescr()
  {
    return getDescrNorm().replace('_', ' ');
  }

  /** @return the type for a saved name (trimmed, any case), -1 for an unknown one */
  public static short decodeType(String str)
  {
    str = str.trim();
    if (str.equalsIgnoreCase("IF")) return IF;
    if (str.equalsIgnoreCase("IF_NOT")) return IF_NOT;
    if (str.equalsIgnoreCase("IF_CHANGED")) return IF_CHANGED;
    if (str.equalsIgnoreCase("IF_NOT_CHANGED")) return IF_NOT_CHANGED;
    if (str.equalsIgnoreCase("GOTO")) return GOTO;
    return -1;
  }
}
