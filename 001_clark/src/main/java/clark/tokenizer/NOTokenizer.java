package clark.tokenizer;

import java.util.LinkedList;

/**
 * <p>Title: Prototype: NO Tokenizer</p>
 *  * <p>Description: NO Tokenizer</p>
 *
 */

public class NOTokenizer implements Tokenizer{
    /**
     * One shared empty list is returned by every getter, so a caller that adds to it changes what
     * all later callers see.
     */
    private static final LinkedList<String> EMPTY_LIST = new LinkedList<String>();
    public static final String NO_TOKENIZER_NAME = "[NoTokenizer]";

    public NOTokenizer() {
    }

    /**
     * There is no tokenizer
     * @param goal String. String to be tokenized.
     * @return LinkedList of Tokes. One Toke: the string itself.
     */
    public LinkedList<Toke> tokenize(String goal) {
        LinkedList<Toke> list = new LinkedList<Toke>();
        // The whole input becomes a single UNKNOWN token, with no real value set.
        Toke toke = new Toke(Toke.UNKNOWN,goal);
        list.add(toke);
        return list;
    }

    /**
     * There is no tokenizer
     * @param goal String. String to be tokenized.
     * @return LinkedList of Tokes. One Toke: the string itself.
     */
    public LinkedList<Toke> tokenizeNorm(String goal) {
        LinkedList<Toke> list = new LinkedList<Toke>();
        // The lower-cased text becomes the matching value and the original text is kept as the
        // real value.
        Toke toke = new Toke(Toke.UNKNOWN,goal.toLowerCase(), goal);
        list.add(toke);
        return list;
    }

    /**
     * Get Tokenizer Name
     * @return String. <code>[NoTokenizer]<code> name.
     */
    public String getName() {
        return NO_TOKENIZER_NAME;
    }


    /**
     * The name of the Tokenizer can be set. But in this case,
     * because there is no tokenizer, the name is not set.
     * @param name String
     */
    public void setTokenizerName(String name) {
    }



    /**
     * Get the parent tokenizer
     * @return Tokenizer
     */
    public Tokenizer getParent(){
        return null;
    }

    /**
     * Is primitive?
     * @return boolean
     */
    public boolean isPrimitive() {
        // Reports primitive with no parent, so callers must not follow getParent on this
        // tokenizer.
        return true;
    }

    /**
     * Get the list of associates TokenCategory list
     * @return LinkedList of String
     */
    public LinkedList<String> getCat() {
        return EMPTY_LIST;
    }


    /** If is dirty return true, else return false*/
    public boolean isDirty(){
        return false;
    }


    /**
     * Get the list of associates TokenCategory list of the TokenManager
     * @return LinkedList of String
     */
    public LinkedList<String> getCats() {
        return EMPTY_LIST;
    }

    /**
     * Get the token WITHOUT categories
     * @return LinkedList of String
     */
    public LinkedList<String> getWCat() {
        return EMPTY_LIST;
    }

    public void getCats(LinkedList hsCategories) {

    }

    /**
     * Get the values
     * @return LinkedList of String
     */
    public LinkedList<String> getVal() {
        return EMPTY_LIST;
    }

    public void undoint() {
    }

    /** Undo */
    public void undo() {
    }

    /** Clear */
    public void clear() {
    }

    /** save */
    public String save(){
        // Nothing is persisted for this tokenizer, so both save forms return an empty string.
        return "";
    }

    /** save */
    public String savecomp(){
        return "";
    }


    /** Return TokeManager */
    public TokeManager getPrimitive(){
        return null;
    }


    public boolean isCompiled() {
        // Always compiled, because there is nothing to build.
        return true;
    }
}
