package clark.fa.builder;

import antlr.CommonAST;

import clark.fa.StringEnhancer;

import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

public class BuildGrammarTreeANTLR 
  {
  public static GrammarTreeNode constructGrammarTree(String    strRE, 
                                                     Hashtable htVariable, 
                                                     StringEnhancer seXancer, 
                                                     boolean  bUseAnyArc, 
                                                     boolean  bReverse, 
                                                     byte     bKindGrammarTree) throws Exception {
    GrammarTreeNode gtRoot = new GrammarTreeNode();    

    Reader input = new StringReader(strRE);
    RExpressionLexer lexer = new RExpressionLexer(input);
    RExpressionParser parser = new RExpressionParser(lexer);
    parser.expr();
    CommonAST parseTree = (CommonAST)parser.getAST();
    
    gtRoot = fromASTtoGTN(parseTree);
    if (bReverse)
      reverseSequences(gtRoot);

    return gtRoot;
  }

  // A reversed tree reads the words from right to left, as a left context is read.
  private static void reverseSequences(GrammarTreeNode node)
    {
    if (node.isLeaf())
      return;
    if (node.getUserObject().equals(","))
      java.util.Collections.reverse(node.getChildren());
    for (int i = 0; i < node.getChildren().size(); i++)
      reverseSequences((GrammarTreeNode) node.getChildren().get(i));
    }

  private static GrammarTreeNode fromASTtoGTN(CommonAST tree )
    {
    GrammarTreeNode gtn = new GrammarTreeNode();
    convertASTtoGTN(tree, gtn);
	return gtn;
    }

  private static void convertASTtoGTN(CommonAST src, GrammarTreeNode dest)
    {
    dest.setUserObject(src.getText());
    if (src.getFirstChild() == null)
      dest.changeStatusToLeaf(src.getText());
    
    if (src.getText().equals("$$")) {
      dest.setUserObject("\u0005");
    }
    else
      if (src.getText().equals("<")) {
        dest.addFirst(new GrammarTreeNode("\u0007"));
        dest.setUserObject(",");
      }
	  else {
        if (src.getText().charAt(0) == '\"')
          dest.setUserObject('\u0003' + dest.getUserObject().substring(1,dest.getUserObject().length()-1) + '\u0003');
        if (src.getText().charAt(0) == '<')
          dest.setUserObject('\u0001' + dest.getUserObject().substring(1,dest.getUserObject().length()-1) + '\u0001');
        if (src.getText().charAt(0) == '$') {
          dest.setUserObject('\u0002' + dest.getUserObject().substring(1,dest.getUserObject().length()) + '\u0002');
        }
	    }
    for(CommonAST in = (CommonAST) src.getFirstChild(); in != null; in = (CommonAST) in.getNextSibling()) 
      {
      GrammarTreeNode grtNew = new GrammarTreeNode(in.getText());
      convertASTtoGTN(in, grtNew);       
      grtNew.setParent(dest);
      dest.add(grtNew);
      if (dest.getFirstChild().getUserObject().equals("\u0007"))
        dest.add(new GrammarTreeNode("\u0007"));
      }
    }

  private static GrammarTreeNode convertASTtoGTNskip(CommonAST src)
    {
    if (src.getFirstChild() == null)
      {
      GrammarTreeNode dest = new GrammarTreeNode("");
      dest.changeStatusToLeaf(src.getText());
	  return dest;
      }
    else
      if (src.getText().equals("\""))
        {
        GrammarTreeNode dest = convertASTtoGTNskip((CommonAST)src.getFirstChild());
        dest.setUserObject('\u0003' + dest.getUserObject() + '\u0003');
        return dest;
	    }
      else
        if (src.getText().equals("<"))
          {
          GrammarTreeNode dest = convertASTtoGTNskip((CommonAST)src.getFirstChild());
          dest.setUserObject('\u0001' + dest.getUserObject() + '\u0001');
          return dest;
	      }
        else
          if (src.getText().equals("$"))
            {
            GrammarTreeNode dest = convertASTtoGTNskip((CommonAST)src.getFirstChild());
            dest.setUserObject('\u0002' + dest.getUserObject() + '\u0002');
            return dest;
	        }
          else
            {
            GrammarTreeNode dest = new GrammarTreeNode(src.getText());
            for(CommonAST in = (CommonAST) src.getFirstChild(); in != null; in = (CommonAST) in.getNextSibling()) 
              {
              GrammarTreeNode child = convertASTtoGTNskip(in);
              child.setParent(dest);
              dest.add(child);
              }
            return dest;
            }
    }
  }
