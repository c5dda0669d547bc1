package clark.shortcut;

import java.util.Vector;

/**
 * This class implements data accumulator for query shortcut.
 * It is used to save the name (key) of the query
 * file (vector queries), its type (vector qTypes) and the corpus,
 * which form the first part of full query name (for example: Bible:MyQuery)
 * */
public class QueryShortcut extends ShortCut
{
    /**
     * queries and qTypes are parallel: entry i of qTypes is the Integer tool type of query i, and
     * callers read both vectors by the same index.
     */
    private Vector queries;
    private Vector qTypes;
    private boolean asContexts;
    private boolean isSilent;

    /**
     * Constructs new query shortcut
     * @param queries vector of strings (key[es] of the query files)
     * @param qt vector ov ints (types of the query file)
     * @param asContexts if <code>true</code> the instance of this shortcut
     * is initialized for use as context composer
     * @param isSilentMode if <code>true</code> the query output through all the processors is suppressed
     * */
    public QueryShortcut(Vector queries, Vector qt, boolean asContexts, boolean isSilentMode)
    {
        // The command is null for this type, so findAction in ShortcutDialog lists the queries
        // instead of calling getCommand.
        super(QUERY_HANDLER, null);
        this.asContexts = asContexts;
        this.queries = queries;
        qTypes = qt;
        isSilent = isSilentMode;
    }

    /** Overrided method from the base class ShortCut - gets the type of the shortcut */
    public short getType() {
        // Always QUERY_HANDLER, whatever type the base class holds.
        return QUERY_HANDLER;
    }

    /**
     * gets the names (keys) of the query files
     * @return names of the query files
     * */
    public Vector getQueries() {
        return queries;
    }

    /** @return vector of the integer types of the query files */
    public Vector getQTypes() {
        return qTypes;
    }

    /** @return the flag which marks the use of query shortcut as context composer */
    public boolean isContextUse() {
        return asContexts;
    }
    
    /** @return the flag which marks the silent mode (multiprocessor output JTextField mode) for query shortcut */
    public boolean getSilentMode() {
        return isSilent;
    }
}
