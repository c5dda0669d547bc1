package clark.shortcut;

/**
 * This class implements the abstract shortcut for the unified representation of tree nodes,
 * menu items, table cells and can also represent a query
 * */
public class ShortCut
{
    public final static short TREE_HANDLER=0;
    public final static short MENU_HANDLER=1;
    public final static short ATTR_TABLE_HANDLER=2;
    /**
     * getType() results are compared with these codes by ==. QueryShortcut always reports this
     * one.
     */
    public final static short QUERY_HANDLER=5;
    public final static short XPATH_SEARCH=6;
    private short type;
    private String command;

    /**
     * comm is null for query shortcuts; findShortcut prints an error for a null command on any
     * other type.
     */
    public ShortCut(short type, String comm){
        this.type=type;
        command=comm;
    }

    /**
     * Gets the type of the shortcut */
    public short getType()
    {
        return type;
    }

    /**
     * Gets the command for the shortcut
     * @return short command, which is the approximation of the menu name for handler
     * */
    public String getCommand()
    {
        return command;
    }

}
