/*
 * Holds one feature's settings as a Serializable bean: a tokenizer name, a number flag, a second
 * flag exposed through getToolSettings, and a list of GrammarKey values. cloneFeature gives a copy
 * with a new list of new keys.
 */
package clark.tokenizer;

import clark.sort.keys.GrammarKey;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * This class represent tag to a feature.
 */
public class ElementFeature implements Serializable{
  
  
  private String tokenizer;
  /*Whether the feature values are numbers.*/
  private boolean isNumber;
  
  /**
   * Read and written only through getToolSettings and setToolSettings.
   */
  private boolean useGR;
  
  /*the list represents all values*/
  private LinkedList<GrammarKey> values;  

  public ElementFeature(String tokenizer_, boolean isNumber_,  LinkedList<GrammarKey> values_, boolean useGR_) {

    useGR = useGR_;
    tokenizer = tokenizer_;
    isNumber = isNumber_;
    values = values_;  
  }

  public String getTokenizer() {
    return tokenizer;
  }

  /**
   * Returns the stored list itself, so callers' edits change this feature.
   */
  public LinkedList<GrammarKey> getValues() {
    return values;
  }


  public boolean getToolSettings(){
  
    return useGR;
  }  

  public boolean getIsNumber(){
  
      return isNumber;
  }
  
  public void setTokenizer(String tokenizer_) {

    tokenizer = tokenizer_;
  }
 
   public void setValues(LinkedList<GrammarKey> values_){
    
      values = values_;
  }

  
  public void setToolSettings(boolean ts_){
  
    useGR = ts_;
  }
  

  public void setIsNumber(boolean isNumber_){
  
    isNumber = isNumber_;
  }

  /**
   * Copies each GrammarKey through its copy constructor, so editing the clone's list or keys
   * leaves this feature unchanged. A null values list makes it throw NullPointerException.
   */
  public ElementFeature cloneFeature(){
    
       
      LinkedList<GrammarKey> valuesc = new LinkedList<GrammarKey>();
      
      for (int i=0; i<values.size();i++)
          valuesc.add(new GrammarKey(values.get(i)));        
      
      ElementFeature ef = new ElementFeature(tokenizer, isNumber , valuesc, useGR);
      
      return ef;      
  }
}
