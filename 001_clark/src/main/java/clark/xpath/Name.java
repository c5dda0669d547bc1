package clark.xpath;

import clark.common.DOMUtils;
import clark.fa.builder.Automaton;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.ElementWord;
import clark.memory.Memory;
import clark.text.TextMatcher;
import clark.tfsa.PrepareWord;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TripleFSAEngine;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;

import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Name{

  public static boolean nodeTEval(NodeTest nt, Node nod) throws ParseException{
    switch(nt.getType()){
      case 1: return nod.getNodeType()==Node.TEXT_NODE;          // text()
      case 2: return nod.getNodeType()==Node.COMMENT_NODE;       // comment()
      case 4: return true;                                       // node()
      case 5: return nod.getNodeType()==Node.ELEMENT_NODE;       // element()
      case 6: return nod.getNodeType()==Node.ATTRIBUTE_NODE;     // attribute()
      case 7: return nameTEval(nt.getName(nod), nod);            // name test
      case 8: return attributeEXT1Eval(nt.getName(nod), nod);    // attribute(name)
      case 9: return attributeEXT2Eval(nt.getName(nod), nt.getValue(nod), nod); // attribute(name=value)
      case 10:                                                   // text(pattern)
        if(nt.isAutomat()) return searchTEval(nt.getAutomat(), nt.getParams(), nod);
        else return searchTEval(nt.getName(nod), nt.getValue(nod), nod);
      case 12:                                                   // content(pattern)
        if(nt.isAutomat()) return contentTEvalSingle(nt.getAutomat(), nt.getParams(), nod);
        return contentTEvalTriple(nt.getTFSAQuery(), nt.getParams(), nod);
    }
    return true;
  }
  
  private static boolean attributeEXT1Eval(String name, Node nod){
    if(nod.getNodeType()==Node.ELEMENT_NODE){
      NamedNodeMap map = nod.getAttributes();
      Attr item = (Attr)map.getNamedItem(name);
      return item!=null;
    }
    return false;
  }
  
  private static boolean attributeEXT2Eval(String name, String value, Node nod){
    if(nod.getNodeType()==Node.ELEMENT_NODE){
      NamedNodeMap map = nod.getAttributes();
      Attr item = (Attr)map.getNamedItem(name);
      if(item==null) return false;
      return item.getValue().equals(value);
    }
    return false;
  }
  
  private static boolean searchTEval(Automaton cfda, NodeTestParameters params, Node nod){
    if(nod.getNodeType()==Node.TEXT_NODE){
      // get document DTD
      Document doc = nod.getOwnerDocument();
      Long index = Memory.getMemory().getDocumentIndex(doc);
      LinkedList temp;
      if(index!=null){
        String dtdName = Memory.getMemory().getDocumentDTDName(index);
        Tokenizer toke = Memory.getMemory().getDTDTokenizerForElement(dtdName, nod.getParentNode().getNodeName());
        if(params.getNormalize()) temp = toke.tokenizeNorm(((Text)nod).getData());
        else temp = toke.tokenize(((Text)nod).getData());
      } else{  // no known DTD: the whole text is a single token
        temp = new LinkedList();
        temp.add(new Toke(Toke.UNKNOWN, ((Text)nod).getData(), null));
      }
      AbstractWord[] word = PrepareWord.listToAbstractWordArray(temp);
      switch(params.getMode()){
        case 1:  // match at the start
          return TextMatcher.startsWith(word, cfda, '\u0006');
        case 2:  // match anywhere
          return TextMatcher.indexOf(word, cfda, '\u0006');
        case 3:  // match at the end
          return TextMatcher.endsWith(word, cfda, '\u0006');
        default:
          return TextMatcher.equals(word, cfda, '\u0006');
      }
    }
    return false;
  }
  
  private static boolean searchTEval(String text, String value, Node nod){
    if(nod.getNodeType()!=Node.TEXT_NODE) return false;
    if(value==null) return ((Text)nod).getData().indexOf(text)!=-1;
    int mode = new Integer(value).intValue();
    switch(mode){
      case 1:  
        return ((Text)nod).getData().startsWith(text);
      case 2:
        return ((Text)nod).getData().indexOf(text)!=-1;
      case 3:
        return ((Text)nod).getData().endsWith(text);
      default:
        return ((Text)nod).getData().equals(text);
    }
  }
  
  private static boolean nameTEval(String str, Node nod){
    if(nod.getNodeType()==Node.ELEMENT_NODE) 
      return nod.getNodeName().equals(str);
    else if(nod.getNodeType()==Node.ATTRIBUTE_NODE)
      return ((Attr)nod).getName().equals(str);
    return false;
  }
  
  private static boolean contentTEvalSingle(Automaton cfda, NodeTestParameters params, Node nod){
    Tokenizer tm = Memory.getMemory().getTokenizer(params.getTokenizer());
    ClarkFilter fm = Memory.getMemory().getFilter(params.getFilter());
    
    boolean[] changed = new boolean[1];
    changed[0] = false;
    
    Document doc = nod.getOwnerDocument();
    
    AbstractWord[] word = null;
    if(doc.getDoctype()!=null){
      LinkedList[] efdata = new LinkedList[5];
      efdata[0] = new LinkedList(); efdata[1] = new LinkedList();
      efdata[2] = new LinkedList(); efdata[3] = new LinkedList(); efdata[4] = new LinkedList();
      String dtdName = doc.getDoctype().getName();
      word = PrepareWord.prepareWord(dtdName, nod, tm, fm, params.getNormalize(), efdata);
    } else{
      LinkedList temp = null;
      if(nod.getNodeType()==Node.TEXT_NODE){
        temp = new LinkedList();
        temp.add(nod);
      } else
        temp = DOMUtils.pickChildren(nod);
      LinkedList tr = new LinkedList();
      for(int i=0;i<temp.size();i++){
        Node node = (Node)temp.get(i);
        switch(node.getNodeType()){
          case Node.ELEMENT_NODE:
            ElementWord w = new ElementWord(node);
            if(fm!=null) w.setFilterMode(fm.filterElement(node));
            tr.add(w);
            break;
          case Node.TEXT_NODE:
            PrepareWord.prepareText(tr, node.getNodeValue(), tm, fm, params.getNormalize());
            break;
          case Node.COMMENT_NODE:
            w = new ElementWord(node);
            w.setFilterMode(true);
            tr.add(w);
            break;
        }
      }
      word = PrepareWord.listToAbstractWordArray(tr);
    }
    
    switch(params.getMode()){
      case 1:  
        return TextMatcher.startsWith(word, cfda, '\u0006');
      case 2:
        return TextMatcher.indexOf(word, cfda, '\u0006');
      case 3:
        return TextMatcher.endsWith(word, cfda, '\u0006');
      default:
        return TextMatcher.equals(word, cfda, '\u0006');
    }
  }
  
  private static boolean contentTEvalTriple(SettingsInfo info, NodeTestParameters params, Node nod){
    // get document DTD
    Document doc = nod.getOwnerDocument();
    Long index = Memory.getMemory().getDocumentIndex(doc);
    if(index==null) return true;
    String dtdName = Memory.getMemory().getDocumentDTDName(index);
    AbstractWord[] word = PrepareWord.prepareWord(dtdName, nod,
      Memory.getMemory().getTokenizer(info.getTokenizer()), Memory.getMemory().getFilter(info.getFilter()), 
      info.isNormalizing(), info.getEFData());
    
    TripleFSAEngine engine = new TripleFSAEngine(info.getMatchMode(), info.getMatch(), info.getBools()[0], 
      info.getBools()[1], info.getFas());
      
    Node border = null;
    int[] matches = new int[1];
      
    switch(params.getMode()){
      case 1:
        return engine.tripleMatch(word, 0, 0, word.length, matches)!=null;
      case 2:
        for(int i=0;i<word.length;i++){
          String tagName = engine.tripleMatch(word, i, 0, word.length, matches);
          if(tagName!=null) return true;
        }
        return false;
      case 3:
        for(int i=0;i<word.length;i++){
          String tagName = engine.tripleMatch(word, i, 0, word.length, matches);
          if(tagName!=null){
            if(matches[0]==word.length) return true;
          }
        }
        return false;
      default:
        return engine.tripleMatch(word, 0, 0, word.length, matches)!=null && matches[0]==word.length;
    }
  }
}
