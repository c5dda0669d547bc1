/*
 * Builds the starting set of tokenizers: a Default one, a Mixed one that merges some categories
 * and carries a character map, and a MixedWord FSA tokenizer layered on that same Mixed instance.
 * Each TokeManager gets a category-name list and a value list filled index by index, so the n-th
 * name goes with the n-th value string. The same names are passed again as the default-category
 * list.
 */
package clark.memory;

import clark.tokenizer.FSATokenizer;
import clark.tokenizer.TokeManager;
import clark.tokenizer.Tokenizer;

import java.util.HashMap;
import java.util.LinkedList;

public class TokenizerInit {
  
  /**
   * Returns three tokenizers in a fixed order. The Mixed object is created once and shared, so the
   * MixedWord entry wraps the very instance that sits second in the list.
   */
  public static LinkedList<Tokenizer> createInitTokenizers() {
    LinkedList<Tokenizer> out = new LinkedList<Tokenizer>();
    out.add(createDefault());
    Tokenizer mixed = createMixed();
    out.add(mixed);
    out.add(createMixedWord(mixed));
    return out;
  }  
  
  public static Tokenizer createDefault() {
    LinkedList<String> defaultCategory = new LinkedList<String>();
    LinkedList<String>  cat = new LinkedList<String>();
    cat.add("LATc"); defaultCategory.add("LATc");
    cat.add("LATs"); defaultCategory.add("LATs");
    cat.add("CYRc"); defaultCategory.add("CYRc");
    cat.add("CYRs"); defaultCategory.add("CYRs");
    cat.add("SYMBOL"); defaultCategory.add("SYMBOL");
    cat.add("NUMBER"); defaultCategory.add("NUMBER");
    cat.add("TAB"); defaultCategory.add("TAB");
    cat.add("SPACE"); defaultCategory.add("SPACE");
    cat.add("LF"); defaultCategory.add("LF");
    cat.add("CR"); defaultCategory.add("CR");
    cat.add("ESC"); defaultCategory.add("ESC");
    cat.add("BRACE"); defaultCategory.add("BRACE");
    cat.add("PUNCT"); defaultCategory.add("PUNCT");
    cat.add("SALPH"); defaultCategory.add("SALPH");
    LinkedList<String>  val = new LinkedList<String>();
    val.add("'A'-'Z'");
    val.add("'a'-'z'");
    val.add("'\u0410'-'\u042f'");
    val.add("'\u0430'-'\u044f'");
    val.add("'#','$','%','&','*','+','-','/','<','=','>','\\','^','|','~'");
    val.add("'0'-'9'");
    val.add("9");
    val.add("32");
    val.add("10");
    val.add("13");
    val.add("27");
    val.add("'(',')','{','}','[',']'");
    val.add("'!','\"',''','.',',',':',';','?'");
    val.add("'@','_'");
    // Any exception from the TokeManager constructor is caught with no message, so the method then
    // returns null.
    Tokenizer out = null;
    try {
      out = new TokeManager("Default",cat,val,null,defaultCategory);
    } catch (Exception e) {}
    return out;
  }
  
  public static Tokenizer createMixed() {
    LinkedList<String> defaultCategory = new LinkedList<String>();
    LinkedList<String>  cat = new LinkedList<String>();
    cat.add("LAT"); defaultCategory.add("LAT");
    cat.add("CYR"); defaultCategory.add("CYR");
    cat.add("SYMBOL"); defaultCategory.add("SYMBOL");
    cat.add("NUMBER"); defaultCategory.add("NUMBER");
    cat.add("TAB"); defaultCategory.add("TAB");
    cat.add("SPACE"); defaultCategory.add("SPACE");
    cat.add("LF"); defaultCategory.add("LF");
    cat.add("CR"); defaultCategory.add("CR");
    cat.add("ESC"); defaultCategory.add("ESC");
    cat.add("PUNCT"); defaultCategory.add("PUNCT");
    cat.add("SALPH"); defaultCategory.add("SALPH");
    LinkedList<String>  val = new LinkedList<String>();
    val.add("'A'-'Z','a'-'z'");
    val.add("'\u0410'-'\u042f','\u0430'-'\u044f'");
    val.add("'#','$','%','&','*','+','-','/','<','=','>','\\','^','|','~'");
    val.add("'0'-'9'");
    val.add("9");
    val.add("32");
    val.add("10");
    val.add("13");
    val.add("27");
    val.add("'!','\"',''','.',',',':',';','?','(',')','{','}','[',']'");
    val.add("'@','_'");
    // Maps each code from 65 to 90 and from 1040 to 1071 to the char 32 higher followed by a
    // space. For example, 65 'A' gives "a ", and 1040 gives char 1072 then a space. The loop
    // bounds 91 and 1072 are exclusive, so they cover 26 and 32 codes.
    HashMap<Character,String> map = new HashMap<Character,String>();
    for (int i=65; i<91; i++)
    	map.put(new Character((char)i), (char)(i+32)+" ");
    for (int i=1040; i<1072; i++)
    	map.put(new Character((char)i), (char)(i+32)+" ");
    // Unlike createDefault, a failure here prints a line to standard error, but the result is
    // still null.
    Tokenizer out = null;
    try {
      out = new TokeManager("Mixed",cat,val,map,defaultCategory);
    } catch (Exception e) {
    	System.err.println("Never Happen!");
    }
    return out;
  }
  
  /**
   * The patterns name the LAT and CYR categories defined in createMixed, and createInitTokenizers
   * passes that Mixed tokenizer as the parent. Each pattern has two alternatives, and the second
   * one puts a quoted "-" between two LAT+ (or CYR+) parts.
   */
  public static Tokenizer createMixedWord(Tokenizer parent) {
    LinkedList<String>  cat = new LinkedList<String>();
    cat.add("LATw");
    cat.add("CYRw");
    LinkedList<String>  val = new LinkedList<String>();
    val.add("LAT+|(LAT+,\"-\",LAT+)+");
    val.add("CYR+|(CYR+,\"-\",CYR+)+");
    return new FSATokenizer("MixedWord",cat,val,parent);
  }  
}
