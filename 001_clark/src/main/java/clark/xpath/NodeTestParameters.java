package clark.xpath;

import java.io.Serializable;

/**
 * Options of a pattern node test: matching mode, normalization,
 * tokenizer and filter.
 */
public class NodeTestParameters implements Serializable{

  /**
   * Matching mode for this node test: 1 at the start, 2 anywhere,
   * 3 at the end, otherwise the whole text
   */
  int mode;
  
  /**
   * Whether text is normalized before it is tokenized.
   */
  boolean normalize;
  
  /**
   * Name looked up in Memory. Null is allowed and equals only null.
   */
  String tokenizer;
  
  /**
   * Name looked up in Memory. Null is allowed and equals only null.
   */
  String filter;

  public NodeTestParameters(int mode_, boolean normalize_, String tokenizer_, String filter_){
    mode = mode_;
    normalize = normalize_;
    tokenizer = tokenizer_;
    filter = filter_;
  }
  
  public int getMode(){return mode;}
  public boolean getNormalize(){return normalize;}
  public String getTokenizer(){return tokenizer;}
  public String getFilter(){return filter;}
  
  /**
   * All four fields must match.
   */
  public boolean equals(Object obj){
    if(obj==null || !(obj instanceof NodeTestParameters)) return false;
    NodeTestParameters ntp = (NodeTestParameters)obj;
    if(mode!=ntp.mode) return false;
    if(normalize!=ntp.normalize) return false;
    if(tokenizer==null){
      if(ntp.tokenizer!=null) return false;
    } else if(!tokenizer.equals(ntp.tokenizer)) return false;
    if(filter==null){
      if(ntp.filter!=null) return false;
    } else if(!filter.equals(ntp.filter)) return false;
    return true;
  }
}
