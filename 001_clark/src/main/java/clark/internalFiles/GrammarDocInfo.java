/*
 * Record for a grammar document: the common DocInfo fields plus three flags, compiled, editable
 * and left-to-right. GrammarDocumentManager fills these flags from index attributes and writes
 * them back as y or n.
 */
package clark.internalFiles;

public class GrammarDocInfo extends DocInfo{
    private boolean isCompiled;
    private boolean isEditable;
    private boolean leftToRight;
    
    public GrammarDocInfo(String name, String fileName, String dtdName, String time,
                          boolean isValid, String status, boolean isCompiled, boolean isEditable,
                          boolean leftToRight){
        super(name, fileName, dtdName, time, isValid, status);
        this.isCompiled = isCompiled;
        this.isEditable = isEditable;
        this.leftToRight = leftToRight;
    }
    
    /**
     * Variant without a status argument. It passes five values to the DocInfo constructor and sets
     * the three flags the same way.
     */
    public GrammarDocInfo(String name, String fileName, String dtdName, String time,
                          boolean isValid, boolean isCompiled,
                          boolean isEditable, boolean leftToRight){
        super(name, fileName, dtdName, time, isValid);
        this.isCompiled = isCompiled;
        this.isEditable = isEditable;
        this.leftToRight = leftToRight;
    }
    
    public boolean getIsCompiled(){return isCompiled;}
    
    public boolean getIsEditable(){return isEditable;}
    
    public boolean getLeftToRight(){return leftToRight;}
    
    public void setIsCompiled(boolean isCompiled){this.isCompiled = isCompiled;}
    
    public void setIsEditable(boolean isEditable){this.isEditable = isEditable;}    
    
    public void setLeftToRight(boolean leftToRight){this.leftToRight = leftToRight;}    
}
