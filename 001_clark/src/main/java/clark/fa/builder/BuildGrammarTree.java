package clark.fa.builder;

import clark.fa.StringEnhancer;

import java.util.Hashtable;

public class BuildGrammarTree
{
  public final static byte  bTOKENIZER_DTD_TREE = 0;
  public final static byte  bGRAMMAR_TREE = 1;

  public static GrammarTreeNode constructGrammarTree(String strRE, Hashtable 	htVariable, StringEnhancer seXancer, boolean 	bUseAnyArc, boolean bReverse, byte bKindGrammarTree) throws Exception {
    int intStart = 0;
    int intEnd = 0;
    String strAtom;
    GrammarTreeNode gtnRoot            = null;
    GrammarTreeNode gtnPointer         = gtnRoot;

    intEnd = findBinaryOperation(strRE, intStart, bKindGrammarTree);
    while (intEnd < strRE.length()) {
      if (gtnRoot == null) {
        gtnRoot    = new GrammarTreeNode(strRE.charAt(intEnd) + "");
        gtnPointer = gtnRoot;
      }      

      strAtom = strRE.substring(intStart, intEnd);
      GrammarTreeNode gtnLocal = constructGrammarTree(strAtom, htVariable, seXancer, bUseAnyArc, bReverse, bKindGrammarTree);
      gtnPointer = insertLocalTree(gtnLocal, gtnPointer, strRE.charAt(intEnd), bReverse);

      if ( ! determPriority(gtnRoot.getUserObject().charAt(0), strRE.charAt(intEnd))) {
        gtnRoot = gtnPointer;
      }      

      intStart = intEnd + 1;
      intEnd = findBinaryOperation(strRE, intStart,  bKindGrammarTree);
    }

    strAtom = strRE.substring(intStart, intEnd);
    if (strAtom.charAt(0) == '~') {

      GrammarTreeNode gtnOperation = new GrammarTreeNode("~");
      GrammarTreeNode gtnLocal = constructGrammarTree(strAtom.substring(1), htVariable, seXancer, bUseAnyArc, bReverse, bKindGrammarTree);

      gtnOperation.add(gtnLocal);

      if (gtnRoot == null) {
        return gtnOperation;
      }
      else {
        addReversOrNot(gtnPointer, gtnOperation, bReverse);
      }
    }
    else
      if  (strAtom.charAt(strAtom.length()-1) == '*'
       |   strAtom.charAt(strAtom.length()-1) == '+'
       |   strAtom.charAt(strAtom.length()-1) == '?') {
        GrammarTreeNode gtnOperation = new GrammarTreeNode(strAtom.charAt(strAtom.length()-1) + "");
        GrammarTreeNode gtnLocal = constructGrammarTree(strAtom.substring(0, strAtom.length()-1), htVariable, seXancer, bUseAnyArc, bReverse, bKindGrammarTree);
        gtnOperation.add(gtnLocal);

        if (gtnRoot == null) {
          return gtnOperation;
        }
        else {
          addReversOrNot(gtnPointer, gtnOperation, bReverse);
        }
    }
    else
      if (strAtom.charAt(0) == '(') {
        GrammarTreeNode gtnOperation = constructGrammarTree(strAtom.substring(1, strAtom.length()-1), htVariable, seXancer, bUseAnyArc, bReverse, bKindGrammarTree);

        if (gtnRoot == null) {
          return gtnOperation;
        }
        else {
          addReversOrNot(gtnPointer, gtnOperation, bReverse);
        }
      }
      else {
        GrammarTreeNode grtAtomRoot = new GrammarTreeNode(seXancer.enhanceString(strAtom));
        if (gtnRoot == null) {
          return grtAtomRoot;
        }
        else {
          addReversOrNot(gtnPointer, grtAtomRoot, bReverse);
		}
      }
    return gtnRoot;  
  }

  // In reverse mode, children of a sequence node are prepended instead of appended.
  private static void addReversOrNot(GrammarTreeNode gtnPointer, GrammarTreeNode gtnLocal, boolean bReverse) {
    if (gtnPointer.getUserObject().equals(",")
    &&  bReverse) {
      gtnPointer.addFirst(gtnLocal);
    }
    else {
      gtnPointer.add(gtnLocal);
    }
  }

  private static int findBinaryOperation(String strRE, int intStart, byte bKindTree) throws Exception {
    int   intBrackCounter = 0;
    int   intStartBracket = 0;
    int   intToEnd        = 0;
 	char  chCurrent       = ' ';

    if (strRE.length() == intStart) {
      throw new Exception("Operator " + correct(strRE)  + " without expression!");
    }

    for (int i = intStart; i < strRE.length(); i++) {
      chCurrent = strRE.charAt(i);
      intToEnd = i + 1;
      if (chCurrent == '\"') {
        while (isEndOf(strRE, intToEnd, '\"')) {
          intToEnd++;
        }
        i = intToEnd;
      }
      else
        if (chCurrent == '<') {
          while (strRE.charAt(intToEnd) != '>') {
            intToEnd++;
          }
          i = intToEnd;
        }
        else
          if ( (chCurrent == '\u0007') && intBrackCounter != 0) {
            while (strRE.charAt(intToEnd) != '\u0007') {
              intToEnd++;
            }
            i = intToEnd;
          }
          else {
            if ( intBrackCounter == 0) {
              if (bKindTree == bGRAMMAR_TREE 
              &&  (strRE.charAt(i) == '|'
	          |    strRE.charAt(i) == ','
              |    strRE.charAt(i) == '-'
              |    strRE.charAt(i) == '!')) 
                return i;
              if (bKindTree == bTOKENIZER_DTD_TREE 
              &&  (strRE.charAt(i) == '|'
	          |    strRE.charAt(i) == ','))
                return i;
            }

            if ( strRE.charAt(i) == ')') {
              if (--intBrackCounter < 0) {
                throw new Exception("Brackets not opened in expression\n" + correct(strRE) + "\n");
              }
            }
            else
              if (strRE.charAt(i) == '(') {
                if (++intBrackCounter == 1)
                  intStartBracket = i;
              }
          }
    }
    if  (intBrackCounter != 0) 
      throw new Exception("Brackets opened at position " + intStartBracket + " not closed in expression\n" + putError(strRE, intStartBracket) + "\n");
    return strRE.length();
  }

  private static GrammarTreeNode insertLocalTree(GrammarTreeNode grtLocal, GrammarTreeNode grtPointer, char chOperation, boolean bReverse) {
    char chOperTree = grtPointer.getUserObject().charAt(0);
    if (chOperation == chOperTree)
      {
      if (grtLocal == null)
        return grtPointer;
      else
        {
        addReversOrNot(grtPointer, grtLocal, bReverse);
        return grtPointer;
        }
      }
    else
      if (determPriority(chOperTree, chOperation))
        {
        if (grtLocal != null)
          {
          GrammarTreeNode grtNew = new GrammarTreeNode(chOperation + "");
          grtNew.setParent(grtPointer);
          addReversOrNot(grtPointer, grtNew, bReverse);
          grtNew.add(grtLocal);
          grtPointer = grtNew;
          }
        else
          {
          GrammarTreeNode grtLastChild = null;
          if (grtPointer.getUserObject().equals(","))
          	{
			if (bReverse)
            	grtLastChild = grtPointer.removeFirstChild();
			}
		  else
            grtLastChild = grtPointer.removeLastChild();
          GrammarTreeNode grtNew = new GrammarTreeNode(chOperation + "");
          grtNew.setParent(grtPointer);
          grtNew.add(grtLastChild);
          addReversOrNot(grtPointer, grtNew, bReverse);
          grtPointer = grtNew;
          }
        return grtPointer;
        }
    else
      {
      if (grtLocal != null) 
        addReversOrNot(grtPointer, grtLocal, bReverse);
      if (grtPointer.getParent() == null)
        {
        GrammarTreeNode grtNew = new GrammarTreeNode(chOperation + "");
        grtNew.add(grtPointer);
        grtPointer = grtNew;
        }
      else
        grtPointer = insertLocalTree(null, grtPointer.getParent(), chOperation, bReverse);
      }
    return grtPointer;
    }

  private static boolean determPriority(char chOperTree, char chOperation) {
    if (chOperTree == '|') {
      return true;
    }
    if (chOperTree == '!') {
      return false;
    }
    if (chOperTree == ',') {
      if  (chOperation == '-' |
           chOperation == '|')
        return false;
      else  
        return true;
    }
    if (chOperation == '|') {
      return false;
    }
    return true;
  } 

  public static String putError(String str, int pos) {
    String ns = correct(str);
    return ns.substring(0, pos) + " >Error position!< " + ns.substring(pos);
  }

  // Replaces the \u0007 pseudo letters with alternating '<' and '>'.
  public static String correct(String str) {
    boolean st = true;
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < str.length(); i ++) {
      char k = str.charAt(i); 
      if (k == '\u0007') {
        buff.append (st ? "<" :  ">");
        st = ! st;
      }
      else
        buff.append(k);
    }
    return buff.toString();
  }

  // True while the given position is not an unescaped closing symbol.
  private static boolean isEndOf(String str, int position, char chSumbol) {
    if (str.charAt(position) == chSumbol)
    {
      if (str.charAt(position - 1) == '^')
        return true;
      else
        return false;
    }
    return true;
  }
}
