package clark.dtd;

import clark.fa.MatrixEx;
import clark.validator.Validator;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Supplied functionality for element management in the DTD.
 *
 */
public class DTDElementImpl  implements Serializable{
    LinkedList<DTDElement> elements;
    
    DTDElementImpl() {
        elements = new LinkedList<DTDElement>();
    }
    
    LinkedList<DTDElement> getElements() {
        return elements;
    }
    
    void addElement(DTDElement e) {
        elements.add(e);
    }
    
    public int getTagsCount() {
        return elements.size();
    }
    
    /**
     * This method calculates all the valid elements which could be inserted
     * in between the elements in the list <b>left</b> and the ones in the
     * list <b>right</b> for the element <b>name</b>. The list <b>left</b>
     * should contain all the children elements from the beginning until
     * some position <i>p</i> and <b>right</b> - all the following elements
     * after <i>p</i> until the end (after the last element).
     */
    ListIterator getPossiblePaths(String name, ListIterator left, ListIterator right) throws Exception{
        DTDElement current = getElement(name);
        
        if (current == null){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        LinkedList paths = new LinkedList();
        
        if( new MatrixEx(current.getFDA()).canMove("#ANY", '\u0001') != -1 ){
            paths.add("");
            return paths.listIterator();
        }
        
        MatrixEx start = moveWith(convert(left), current);
        
        if(start.getState() == -1){
            throw new Exception("Left path not possible!");
        }
        
        if(recConcat(current, start, new LinkedList(), paths, convert(right))){
            return paths.listIterator();
        } else{
            return new LinkedList().listIterator();
        }
    }
    
    /**
     * Another version of getPossiblePaths() where the paths are not calculated
     * for every one of the valid possible elements.
     */
    LinkedList getPossibleElements(String name, ListIterator left, ListIterator right) throws Exception {
        DTDElement current = getElement(name);
        
        if (current == null){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        if( new MatrixEx(current.getFDA()).canMove("#ANY", '\u0001') != -1 ){
            return getAllTags();
        }
        
        LinkedList arcs;
        MatrixEx start = moveWith(convert(left), current);
        
        if(start.getState() == -1){
            throw new Exception("Left path not possible!");
        }
        
        arcs = getArcs(start);
        LinkedList ans = new LinkedList();
        convert(right);
        
        ListIterator iter = arcs.listIterator();
        
        while(iter.hasNext()){
            String arc = (String)iter.next();
            ans.add(arc);
        }
        
        return ans;
    }
    
    ListIterator getValidElements(String name, ListIterator left, ListIterator right) throws Exception{
        DTDElement current = getElement(name);
        
        if (current == null){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        if( new MatrixEx(current.getFDA()).canMove("#ANY", '\u0001') != -1 ){
            return getAllTags().listIterator();
        }
        
        LinkedList arcs;
        MatrixEx start = moveWith(convert(left), current);
        
        if(start.getState() == -1){
            throw new Exception("Left path not possible!");
        }
        
        int t;
        String message;
        LinkedList rightList = convert(right);
        arcs = getArcs(start);
        LinkedList ans = new LinkedList();
        
        ListIterator iter = arcs.listIterator();
        
        while(iter.hasNext()){
            String arc = (String)iter.next();
            t = start.canMove(arc, '\u0001');
            MatrixEx next = start.reproduce();
            next.setState(t);
            message = checkListFromState(rightList.listIterator(), next, current);
            if(message.length() == 0){
                ans.add(arc);
            }
        }
        
        return ans.listIterator();
    }
    
    /**
     * Convert ListIterator to LinkedList.
     */
    static LinkedList convert(ListIterator i){
        LinkedList ret = new LinkedList();
        while(i.hasNext()){
            ret.add(i.next());
        }
        return ret;
    }
    
    // Moves the automat of the element along the given path. The returned
    // state is -1 if some move is not possible.
    private MatrixEx moveWith(LinkedList path, DTDElement e) {
        MatrixEx current = new MatrixEx(e.getFDA());
        ListIterator i = path.listIterator();
        
        while(i.hasNext()){
            String arc = (String)i.next();
            
            if( current.canMove("#ANY", '\u0001') != -1 ){
                return current;
            }
            
            int t = current.canMove(arc, '\u0001');
            if( t == -1 ){
                current.setState(-1);
                return current;
            }
            
            current.setState(t);
        }
        
        return current;
    }
    
    
    // Returns all sequences of arc characters from the current state up to
    // the end marker, each one as a string.
    private LinkedList getArcsAux(MatrixEx current){
        // For each of the outgoing arcs
        LinkedList ans = new LinkedList();
        
        char []arcs = current.getArcs();
        
        for(int i = 0; i < arcs.length; i++){
            if(arcs[i] != '\u0001'){
                MatrixEx ex = current.reproduce();
                ex.setState(current.getNext(arcs[i]));
                LinkedList temp = getArcsAux(ex);
                ListIterator j = temp.listIterator();
                
                while(j.hasNext()){
                    String ts = (String)j.next();
                    ans.add(arcs[i] + ts);
                }
            } else {
                ans.add("");
            }
        }
        
        return ans;
    }
    
    // Recursively collects into paths the sequences of arcs, joined with ' ',
    // after which the right list is accepted from the reached state.
    private boolean recConcat(DTDElement e, MatrixEx current, LinkedList visited, LinkedList paths, LinkedList right){
        MatrixEx probe = current.reproduce();
        probe.setState(current.getState());
        if(checkListFromState(right.listIterator(), probe, e).length() == 0){
            paths.add("");
            return true;
        }
        
        visited.add(new Integer(current.getState()));
        
        ListIterator i = getArcs(current).listIterator();
        boolean ans = false;
        
        while(i.hasNext()){
            String arc = (String)i.next();
            int t = current.canMove(arc, '\u0001');
            
            MatrixEx next = current.reproduce();
            next.setState(t);
            
            if( !visited.contains(new Integer(next.getState())) ){
                LinkedList addPaths = new LinkedList();
                
                if(recConcat(e, next, visited, addPaths, right)){
                    ListIterator j = addPaths.listIterator();
                    
                    while(j.hasNext()){
                        paths.add(arc + " " + (String)j.next());
                    }
                    
                    ans = true;
                }
            }
        }
        
        visited.remove(new Integer(current.getState()));
        
        return ans;
    }
    
    // Moves from the current state along the list. Returns an error message
    // if that is not possible or the content is not finished, otherwise an
    // empty string.
    private String checkListFromState(ListIterator i, MatrixEx current, DTDElement e){
        while(i.hasNext()){
            String arc = (String)i.next();
            
            if( current.canMove("#ANY", '\u0001') != -1 ){
                return "";
            }
            
            int t = current.canMove(arc, '\u0001');
            if(t == -1){
                return "Can't move with " + arc + ". Must be one of" + getArcs(current).toString() + ".";
            }
            
            current.setState(t);
        }
        
        if(!current.isFinal()){
            return "Content not finished!";
        }
        
        return "";
    }
    
    /**
     * Returns the names of all elements for which the given sequence of
     * children is valid.
     */
    LinkedList getPossibleValidParents(DTDImpl dtd, ListIterator children){
        ListIterator i;
        LinkedList ch = new LinkedList();
        LinkedList res = new LinkedList();
        
        while(children.hasNext()){
            ch.add(children.next());
        }
        
        i = elements.listIterator();
        DTDElement c;
        
        while(i.hasNext()){
            ListIterator t = null;
            boolean fl = false;
            c = (DTDElement) i.next();
            
            try{
                t = Validator.checkValidity(dtd, c.getType(), ch.listIterator());
            } catch(Exception e){
                fl = true;
            }
            
            if( !fl && !t.hasNext()) {
                res.add(c.getType());
            }
        }
        
        return res;
    }
    
    LinkedList getPossibleParents(LinkedList children){
        ListIterator iter = getAllTags().listIterator();
        
        LinkedList pars = new LinkedList();
        
        while(iter.hasNext()){
            String s = (String)iter.next();
            LinkedList atoms = new LinkedList();
            
            try{
                getPParent(this.getRegularExpression(s), atoms);
            }catch(Exception e){ }
            
            boolean test = true;
            
            for(int r = 0; r < children.size() && test; r++){
                if(atoms.indexOf(children.get(r)) == -1){
                    test = false;
                }
            }
            
            if( test ){
                pars.add(s);
            }
        }
        
        return pars;
    }
    
    boolean isEmpty(String name) throws Exception{
        DTDElement c = getElement(name);
        
        if ( c == null ){
            throw new Exception("Element '" + name + "' not found!");
        }
        
        return c.getRegularExpression().equals("EMPTY");
    }
    
    boolean isElementDeclared(String name) {
        return getElement(name) != null;
    }
    
    LinkedList<String> getAllTags() {
        LinkedList<String> ans = new LinkedList<String> ();
        
        ListIterator i = elements.listIterator();
        
        while(i.hasNext()){
            ans.add( ((DTDElement)i.next()).getType());
        }
        
        return ans;
    }
    
    LinkedList getAllTagsSorted() {
        LinkedList ans = new LinkedList();
        ListIterator i = elements.listIterator();
        
        while(i.hasNext()){
            DTDImpl.insertElementInList(ans,  ((DTDElement)i.next()).getType());
        }
        
        return ans;
    }
    
    LinkedList getAllNonEmptyTags() {
        LinkedList ans = new LinkedList();
        ListIterator i = elements.listIterator();
        DTDElement next;
        
        while(i.hasNext()){
            next = (DTDElement)i.next();
            
            if(next.getRegularExpression().equals("EMPTY")){
                continue;
            }
            
            ans.add(next.getType());
        }
        
        return ans;
    }
    
    String getRegularExpression(String element) throws Exception {
        DTDElement c = getElement(element);
        if ( c == null ){
            throw new Exception("Element '" + element + "' not found!");
        }
        return c.getRegularExpression();
    }
    
    DTDElement getElement(String type) {
        ListIterator j = elements.listIterator();
        DTDElement e = null;
        
        while(j.hasNext()){
            e = (DTDElement)j.next();
            
            if(e.getType().compareTo(type) == 0){
                return e;
            }
        }
        
        return null;
    }
    
    private LinkedList getArcs(MatrixEx c){
        int k = c.getNext('\u0001');
        if(k == -1)
            return new LinkedList();
        
        MatrixEx ex = c.reproduce();
        ex.setState(k);
        
        return getArcsAux(ex);
    }
    
    // Splits the content model into its atoms and adds them to rets.
    private void getPParent(String s, LinkedList rets){
        if(s.length() == 0){
            return;
        }
        
        int brCounter = 0; // Braces Counter
        int i, j = -1;
        
        for(i = 0; i < s.length(); i++){
            if(s.charAt(i) == '"' || s.charAt(i) == '\''){
                char c = s.charAt(i);
                for(i++; i < s.length(); i++){
                    if(s.charAt(i) == c){
                        break;
                    }
                }
            } else {
                if(brCounter == 0 && s.charAt(i) == '|')
                    break;
                
                if(brCounter == 0 && s.charAt(i) == ',')
                    j = i;
                
                if(s.charAt(i) == ')'){
                    brCounter --;
                }
                
                if(s.charAt(i) == '('){
                    brCounter ++;
                }
            }
        }
        
        if(i == s.length() && j >= 0){
            i = j;
        }
        
        if(i < s.length()){
            getPParent(s.substring(0, i), rets);
            getPParent(s.substring(i+1), rets);
            return;
        } else if(i == s.length() && s.charAt(i-1) == ')' || s.charAt(i-1) == '+' || s.charAt(i-1) == '*' || s.charAt(i-1) == '?'){
            if(s.charAt(i-1) == ')'){
                getPParent(s.substring(1, i-1), rets);
                return;
            }
            
            getPParent(s.substring(0, i-1), rets);
            return;
        }
        else {
            rets.add(s);
            return;
        }
        
    }
}
