/*
 * Converts a pattern element into its marked form for matching. Quoted text is wrapped in (char)3
 * and $-names in (char)2, the same markers Toke.move passes to canMove for values and categories.
 * A single char below 8 passes through, and anything else throws.
 */
package clark.tokenizer;

import clark.fa.StringEnhancer;

/**
 * <p>Title: Simple Text Enhancer</p>
 *  * <p>Description: Enhancer for Simple Text Tokenization</p>
 *
 */



public class SimpleTextStringEnhancer implements StringEnhancer{
  public SimpleTextStringEnhancer() {
  
  }
  
  
  /** Manipulate String */
  public String enhanceString(String s) throws Exception{
    if(s.length()==0)
      return s;
      
    // The last character is dropped without checking it is a quote, so 'abc' becomes abc between
    // two (char)3 marks.
    if(s.charAt(0)=='"' || s.charAt(0)=='\'') //is a quoted value
      return ((char)3)+s.substring(1,s.length()-1)+ ((char)3);
    
    if(s.length()==1 && s.charAt(0)<8){
      if(s.charAt(0)<8)
        return s;
      throw new Exception("If " + s + " is Token Category, put '$' in front of it!");
    }
    
    if(s.charAt(0)!='$')
      throw new Exception("If " + s + " is Token Category, put '$' in front of it!");
    
    return ((char)2)+s.substring(1,s.length())+ ((char)2);
  }
}
