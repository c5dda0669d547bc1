package clark.xpath;

/**
 * Binds a variable name to the expression node that defines it, and caches that node's evaluated
 * result in value.
 */
class Entry{
    
    String name;
    GeneralNode reference;
    AtomicObject value = null;

    /**
     * An atomic reference needs no evaluation, so value is set here; any other node type leaves
     * value null until Environment.evalVariable fills it.
     */
    Entry(String name_, GeneralNode ref){
        name = name_; reference = ref;
        // 17 marks an atomic node, whose value is known right away
        if(ref.getNodeType() == 17)
            value = (AtomicObject) ref;
    }

    /**
     * Returns the name, the reference and the value of this entry.
     * 
     * @return a string representation of the object.
     */
    public String toString(){
        return name + " : " + reference + " (" + value +  ")";
    }
}
