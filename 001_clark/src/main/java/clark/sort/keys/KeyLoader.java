package clark.sort.keys;

import clark.memory.Memory;
import clark.statistics.StatisticsProcessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * KeyLoader converts Clark keys to XML elements and vice versa.
 * Tokenizers that are not in memory are loaded while reading,
 * and incorrect prefixes are removed.
 *
 */

public class KeyLoader {

  /**
   * An XML Element  is translated to a Clark key.
   *
   * @param el The xml element
   * @param keyType The key type.
   * @param buff The messages
   * @param nonTokenizerChange Whether a missing tokenizer is handled
   * @return The clark key 
   */
  
  public static ClarkKey readKey(Element el,byte keyType, StringBuffer buff,
 						      boolean nonTokenizerChange)throws Exception {
    // getAttribute returns an empty string for a missing attribute, so none of the values read
    // below is null.
    String tokenizerName=el.getAttribute("tokenizer");
    
    // The tokenizer is only loaded or replaced when nonTokenizerChange is set and the named
    // tokenizer is not already in memory.
    if (Memory.getMemory().getTokenizer(tokenizerName)==null && nonTokenizerChange) {
      if (tokenizerName!="[NoTokenizer]") {
      	StatisticsProcessor.readTokenizer(tokenizerName);
      } else {
      	if (tokenizerName.trim().length()>0 &&
            tokenizerName.equals("No Tokenizer")==false &&
            tokenizerName.equals("[NoTokenizer]")==false ) {
          // Messages are appended without a separator, so several problems reported in one call
          // run together in buff.
          buff.append("tokenizer '"+tokenizerName+"' was not found and it was replaced with [NoTokenizer]");
          tokenizerName="[NoTokenizer]";
      	}
	  }
    }

    String prefix=el.getAttribute("prefix").trim();
    if (prefix.length()!=0 &&
        prefix.equals("LC")==false &&
        prefix.equals("I")==false &&
        prefix.equals("RC")==false) {
      buff.append("the prefix '"+prefix+"' is incorrect and it is removed");
      prefix="";
    }
    
    // Absent attributes give ascending order with every flag off, because only "desc" and "y"
    // change a value.
    TableSortKey tmpKey=new TableSortKey(prefix,
	                el.getAttribute("expr"),
 			new Boolean(!el.getAttribute("order").trim().equals("desc")).
 			booleanValue(),
 			new Boolean(el.getAttribute("reverse").trim().equals("y") ).
    			booleanValue(),
			new Boolean(el.getAttribute("trim").trim().equals("y")).
			booleanValue(),
			new Boolean(el.getAttribute("number").trim().equals("y") ).
			booleanValue(),
			new Boolean(el.getAttribute("normalize").trim().equals("y") ).
			booleanValue(),
			tokenizerName);

     // The key is always built as a TableSortKey and then converted. Any other key type therefore
     // drops the prefix, and a SimpleKey keeps only the expression.
     return tmpKey.migrate(keyType);
  }
     
  /**
   * An clark key is translated into a xml element.
   *
   * @param key The clark key
   * @param doc The document
   * @return The xml element
   */
     
  public static Element writeKey(ClarkKey key, Document doc) {
    Element keyel=doc.createElement("key");
     keyel.setAttribute("expr",(String) key.getKey());
                          
    // A SimpleKey writes only expr, and a GrammarKey only normalize and tokenizer besides it. When
    // such elements are read back, readKey gives the other clauses their defaults.
    switch (key.getMode()){
      case ClarkKey.SORT_KEY:
          SortKey keys=(SortKey)key;
	  keyel.setAttribute("order", keys.getOrder() ? "asc" : "desc" );
	  keyel.setAttribute("trim", keys.getTrim() ? "y" : "n" );
	  keyel.setAttribute("number", keys.getNumber() ? "y" : "n" );
	  keyel.setAttribute("reverse", keys.getRev() ? "y" : "n" );
 	  keyel.setAttribute("normalize", keys.getNormalize() ? "y" : "n" );
 	   keyel.setAttribute("tokenizer", keys.getTokenizer());
 	   break;
 	case ClarkKey.TABLE_SORT_KEY:
 	   TableSortKey keyt=(TableSortKey)key;
 	   keyel.setAttribute("prefix", keyt.getPrefix());
 	   keyel.setAttribute("order", keyt.getOrder() ? "asc" : "desc" );
	   keyel.setAttribute("trim", keyt.getTrim() ? "y" : "n" );
	   keyel.setAttribute("number", keyt.getNumber() ? "y" : "n" );
	   keyel.setAttribute("reverse", keyt.getRev() ? "y" : "n" );
 	   keyel.setAttribute("normalize", keyt.getNormalize() ? "y" : "n" );
 	   keyel.setAttribute("tokenizer", keyt.getTokenizer());
	   break;
	 case ClarkKey.GRAMMAR_KEY:
	 	GrammarKey keyg=(GrammarKey)key;
	 	keyel.setAttribute("normalize", keyg.getNormalize() ? "y" : "n" );  
    	keyel.setAttribute("tokenizer", keyg.getTokenizer());
    	break;
	}
    return keyel;
   }
   
   	

 }
