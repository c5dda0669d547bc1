package clark.loader.rtf;

import clark.charConverter.CharManager;
import clark.charConverter.EncodingNames;
import clark.dom.impl.DOMFactory;
import clark.loader.XMLParser;
import clark.loader.XMLReader;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * Converts RTF text to an intermediate tag stream (p, div, bold, italics, underlined, head,
 * trailer, lb), which readDoc repairs, parses to DOM and cleans. Each instance holds parse state
 * in fields, so one reader serves one file.
 */
public class RTFReader {

  /**** FIELDS ************************************************************************************/

  /** fonttbl of rtf data. */
  private String fontTbl = null; //Fonttbl block

  /** colortbl of rtf data. */
  private String colorTbl = null; //Colorbl block

  /** stylesheet of rtf data. */
  private String stylesheet = null; //Stylesheet block

  /** info of rtf data. */
  private String info = null; //Info block

  //temprary variables

  /** current encoding. */
  private int encoding = -1;

  /** current encoding table for characters. */
  private char[] encTable;

  /** index of current position in file. */
  private int index;

  /** brackets counter used by {@link #readData(String)}. */
  private int brCount;

  /** true if bold is on, else false. */
  boolean bold = false;
  /** true if italic is on, else false. */
  boolean italic = false;
  /** true if underline is on, else false. */
  boolean underline = false;

  /** string Buffer containing converted data. */
  StringBuffer outData = null;

  /** saved states. */
  Stack history = new Stack();

  /** current states. */
  LinkedList state = new LinkedList();

  /** hashtable of specified contions. */
  Hashtable conv;

  /*** METHODS ************************************************************************************/

  /**
   * insert status into history and store it.
   */
  public void saveState() {
    // The flags and the uc count are appended last, so restoreState can take them back with two
    // removeLast calls after the group's tag entries.
    boolean[] tmp = {bold, italic, underline};
    state.add(tmp);
    state.add(new Integer(lastUCValue));
    // The list pushed keeps the outer group's tag entries; the inner group starts with an empty
    // list, so processEndState sees only tags changed inside the group.
    history.push(state);
    state = new LinkedList();
  }

  /**
   * restore last saved state.
   */
  public void restoreState() {
    // An unbalanced '}' with nothing saved leaves the current state as it is.
    if (history.size() == 0)
      return;

    state = (LinkedList) history.pop();
    // Entries are removed in reverse order of saveState: the Integer first, then the boolean
    // array.
    lastUCValue = ((Integer) state.removeLast()).intValue();
    boolean[] tmp = (boolean[]) state.removeLast();
    bold = tmp[0];
    italic = tmp[1];
    underline = tmp[2];
  }

  /**
   * process end state.
   * ATTENTION: STATE IS INITIALIZED !!!!!!!!
   */
  public void processEndState() {
    //first insert close tags(starting from end)

    for (int i = state.size() - 1; i >= 0; i--) {
      // At this point the list holds only "+tag" and "-tag" strings; saveState's extra entries
      // were left in the outer list. Every entry must be non-empty or charAt(0) throws.
      String tmp = (String) state.get(i);
      // "+tag" means the group opened the tag, so it is closed here, newest first.
      if (tmp.charAt(0) == '+') {
        outData.append('<').append('/');
        outData.append(tmp.substring(1));
        outData.append('>');

      }
    }
    // The second pass reopens tags the group closed ("-tag"), so formatting from outside the group
    // continues after the '}'.
    for (int i = state.size() - 1; i >= 0; i--) {
      String tmp = (String) state.get(i);
      if (tmp.charAt(0) == '-') {
        outData.append('<');
        outData.append(tmp.substring(1));
        outData.append('>');

      }
    }

    // Puts back the flags and uc count of the outer group, so the flags match the tags just
    // written.
    restoreState();
  }

  /**
   * read text file and convert it to String.
   *
   * @param fName
   *            filename of file to read
   * @throws IOException
   *             io error
   * @throws Exception
   *             format error
   */
  public void readData(String fName) throws Exception {
    // The whole file is read into one String; index then walks it by hand.
    String data = XMLReader.readData(fName, (short) 0, false);
    outData = new StringBuffer(data.length());
    initTable();
    index = data.indexOf('{');

    if (index == -1)
      throw new Exception("No RTF data found in file:" + fName);

    // The first '{' counts as open, so the loop ends at the matching '}' and text after it is
    // ignored.
    brCount = 1;
    StringBuffer textBuffer = new StringBuffer();
    while (index != -1 && index < data.length() && brCount > 0) {
      char vyst = data.charAt(index);
      switch (vyst) {
      case '\r':
      case '\n': //skip \r\n
        break;
      case '<': //save "<" to buffer
        textBuffer.append("&lt;");
        break;
      case '>': //save ">" to buffer
        textBuffer.append("&gt;");
        break;
      case '&': //save "&" to buffer
        textBuffer.append("&amp;");
        break;
      case '{': //start block... process
        // Table, info, stylesheet and "\*\" groups are consumed whole, and processBlock moves
        // index past them; continue skips the index++ below.
        if (processBlock(data))
          continue;
        brCount++;

        // Buffered text goes out before saveState, so it belongs to the outer group's formatting.
        processBuffer(textBuffer); //process Buffer, if there are data inside
        saveState(); //create new state as specified
        break;
      case '}': //close block... end state and process buffer
        brCount--;

        processBuffer(textBuffer);
        // The closing tags must follow the group's last text.
        processEndState();

        break;
      case '\\':
        // Escaped braces and backslashes are literal text. A lone '\' at the end of data makes
        // charAt throw.
        char ch = data.charAt(index + 1);
        if (ch == '{' || ch == '}' || ch == '\\') {
          textBuffer.append(ch);
          index++;
          break;
        }
        processBuffer(textBuffer);
        // readGroup leaves index on the first char after the control words, so continue skips the
        // index++.
        Vector cGroup = readGroup(data);
        processGroup(cGroup);
        continue;
      default: //plain text
        textBuffer.append(vyst); //read all text until end of buffer
      }
      index++;
    }
    if (textBuffer.length() > 0)
      processBuffer(textBuffer);
  }

  /**
   * process buffer of processed string.
   *
   * @param textBuffer
   *            string buffer of processed data
   */
  public void processBuffer(StringBuffer textBuffer) {
    outData.append(textBuffer.toString());
    textBuffer.delete(0, textBuffer.length());
  }

  /**
   * process word in current position.
   *
   * @param cGroup
   *            a processed word
   */
  public void processGroup(Vector cGroup) {
    for (int i = 0; i < cGroup.size(); i++) {
      String cCond = (String) cGroup.get(i);
      if (cCond.length() == 0)
        continue;

      /************* UNICODE ********************/
      if (cCond.charAt(0) == 'u' && cCond.charAt(1) >= '0' && cCond.charAt(1) <= '9') {
        outData.append(decodeUni(cCond.substring(1)));
        continue;
      }
      if (cCond.charAt(0) == '\'') {
        // "'e9" is a hex byte decoded through the current code page table.
        outData.append(decodeHex(cCond.substring(1), encTable));
        continue;
      }
      /************ PARAGRAPH *******************/
      if (cCond.equals("par")) {
        // A paragraph break must not split open inline tags, so they are closed before "</p><p>"
        // and reopened after, in the same order.
        String close = "";
        String open = "";

        if (bold) {
          close = close + "</" + "bold" + ">";
          open = open + "<" + "bold" + ">";
        }
        if (italic) {
          close = close + "</" + "italics" + ">";
          open = open + "<" + "italics" + ">";
        }
        if (underline) {
          close = close + "</" + "underlined" + ">";
          open = open + "<" + "underlined" + ">";
        }

        outData.append(close);
        outData.append("</p><p>");
        outData.append(open);
        continue;
      }
      /************* SECTION * ******************/
      if (cCond.equals("sect")) {
        outData.append("</div><div>");
        continue;
      }

      /*************** HEAD AND TRAILER *************/
      if (cCond.equals("header") || cCond.equals("headerl") || cCond.equals("headerr") || cCond.equals("headerf")) {
        outData.append("<head>");
        // The "+head" entry makes processEndState close the head tag when the enclosing group
        // ends.
        state.add("+head");
        continue;
      }
      if (cCond.equals("footer") || cCond.equals("footerl") || cCond.equals("footerr") || cCond.equals("footerf")) {
        outData.append("<trailer>");
        state.add("+trailer");
        continue;
      }
      /**************** FORMATS ****************/
      if (cCond.equals("b")) {
        // The flag check keeps repeated \b from nesting another bold tag.
        if (!bold) {
          outData.append("<" + "bold" + ">");
          // Records the tag for the group end; storeCloseTag cancels it against an earlier "-bold"
          // of the same group.
          storeCloseTag('+', "bold");
          bold = true;
        }
        continue;
      }
      if (cCond.equals("b0")) {
        if (bold) {
          outData.append("</" + "bold" + ">");
          storeCloseTag('-', "bold");
          bold = false;
        }
        continue;
      }
      if (cCond.equals("i")) {
        if (!italic) {
          outData.append("<" + "italics" + ">");
          storeCloseTag('+', "italics");
          italic = true;
        }
        continue;
      }
      if (cCond.equals("i0")) {
        if (italic) {
          outData.append("</" + "italics" + ">");
          storeCloseTag('-', "italics");
          italic = false;
        }
        continue;
      }
      if (cCond.equals("ul")) {
        if (!underline) {
          outData.append("<" + "underlined" + ">");
          storeCloseTag('+', "underlined");
          underline = true;
        }
        continue;
      }
      if (cCond.equals("ul0") || cCond.equals("ulnone")) {
        if (underline) {
          outData.append("</" + "underlined" + ">");
          storeCloseTag('-', "underlined");
          underline = false;
        }
        continue;
      }
      /**************** PLAIN *****************/
      if (cCond.equals("plain")) {

        if (bold) {
          outData.append("</" + "bold" + ">");
          storeCloseTag('-', "bold");
          bold = false;
        }
        if (italic) {
          outData.append("</" + "italics" + ">");
          storeCloseTag('-', "italics");
          italic = false;
        }
        if (underline) {
          outData.append("</" + "underlined" + ">");
          storeCloseTag('-', "underlined");
          underline = false;
        }
        continue;
      }
      /************** UNICODE COUNTER **********/
      if (cCond.startsWith("uc")) {
        // Words from "uc" are handled here, after the "u<digit>" test above, so "uc1" never reads
        // as a Unicode char.
        updateUCValue(cCond);
        continue;
      }
      /************** PC - Platform specific charset ************/
      if (cCond.equals("pc")) {
        // The table is fetched only when the encoding changes.
        if (encoding != 22) {
          encoding = 22;
          encTable = CharManager.getTable(encoding);
        }
        continue;
      }
      /************** PCA - Platform specific charset ************/
      if (cCond.equals("pca")) {
        if (encoding != 26) {
          encoding = 26;
          encTable = CharManager.getTable(encoding);
        }
        continue;
      }
      /*************** ANSICPG - codepage in ansi *************/
      if (cCond.startsWith("ansicpg")) {
        // The digits after "ansicpg" are the code page; an unknown one (-1) keeps the current
        // table.
        int tmpEnc = EncodingNames.detectRTFEncoding(cCond.substring(7));
        if (tmpEnc != -1 && tmpEnc != encoding) {
          encoding = tmpEnc;
          encTable = CharManager.getTable(encoding);
        }
        continue;
      }

      /******************* ALL OTHER PROCESSED BY HASHTABLE ******************/
      Object corresp = conv.get(cCond);
      if (corresp != null)
        outData.append(corresp);
    }
  }

  /**
   * init char conversion table.
   *
   */
  private void initTable() {
    // Keys are control words without the backslash; readWord returns the symbols "~", "-", "_" and
    // "|" as one-character words.
    conv = new Hashtable();

    conv.put("line", "<lb/>");
    conv.put("tab", "\t");
    conv.put("emdash", "-");
    conv.put("endash", "-");
    conv.put("lquote", "'");
    conv.put("rquote", "'");
    conv.put("ldblquote", "\"");
    conv.put("rdblquote", "\"");

    conv.put("bullet", " -  ");
    conv.put("|", "|");
    conv.put("~", " "); //non-breaking space
    conv.put("-", "-");
    conv.put("_", "-");
  }

  /**
   * store closing tag(if need) or insert new one before current place.
   *
   * @param mode
   *            modus of required tag - inverse mode is required - '-' - start requirement, '+' - close
   *            requirement
   * @param tag
   *            name of tag.
   */
  public void storeCloseTag(char mode, String tag) {
    // A "+" call erases a "-" entry for the same tag, and the other way round: a tag opened then
    // closed in one group leaves no entry, so nothing needs restoring at the group end.
    char inverse = (mode == '-') ? '+' : '-';
    for (int i = state.size() - 1; i >= 0; i--) {
      if (state.get(i).equals(inverse + tag)) {
        state.remove(i);
        return;
      }
    }
    state.add(mode + tag);
  }

  /**
   * read couple of subsequent words of current level.
   *
   * @param data
   *            data of RTF file to read
   * @return Vector containing subsequent words
   */
  public Vector readGroup(String data) {
    Vector result = new Vector();
    // Reads adjacent control words as a run; an escaped '\', '{' or '}' ends the run so readData
    // outputs it as text.
    while (index < data.length() && data.charAt(index) == '\\') {
      if (data.charAt(index + 1) == '\\' || data.charAt(index + 1) == '{' || data.charAt(index + 1) == '}')
        break;
      result.add(readWord(data));
    }
    return result;
  }

  /**
   * read one word of RTF data and return it.
   *
   * @param data
   *            data of RTF file
   * @return current word
   */
  public String readWord(String data) {
    StringBuffer result = new StringBuffer(10);
    index++;
    // On entry index is on the backslash; it is moved to the first char of the word.
    char vv = data.charAt(index);
    switch (vv) {
    //      is a special character
    case '~': //Non-breaking space.
    case '-': //Optional hyphen.
    case '_': //Non-breaking hyphen.
    case '|': //Formula character.
    case ':': //Subentry in an index entry.
      index++;
      return "" + vv;
    case '\'': //Hexadecimal encoding of a #x{ANSI} character.
      // Keeps the quote plus two hex digits, e.g. "'e9"; index then points past the second digit.
      result.append('\'').append(data.charAt(index + 1)).append(data.charAt(index + 2));
      index += 3;
      return result.toString();
    default: //read until not allow char
    {
      // The loop has no bound check, so data ending within a control word throws
      // StringIndexOutOfBounds. The '-' lets a negative parameter such as "u-3913" be read.
      while ((vv >= 'A' && vv <= 'Z') || (vv >= 'a' && vv <= 'z') || (vv >= '0' && vv <= '9') || vv == '-' || vv == '*') {
        result.append(vv);
        index++;
        vv = data.charAt(index);
      }
      // A single space ends a control word and is part of it, not of the text. After a word with
      // no letters (e.g. "\\ ") the space stays text.
      if (vv == ' ' && result.length() > 0 && result.charAt(0) != '\'') { //skip the space delimiting the control word
        index++;
        vv = data.charAt(index);

      }
    }

    //skip the substitute characters following a unicode character
    if (result.length() > 1 && result.charAt(0) == 'u' && result.charAt(1) >= '0' && result.charAt(1) <= '9') {
      for (int i = lastUCValue; i > 0; i--) {
        vv = data.charAt(index);
        if (vv == '\\' && data.charAt(index + 1) == '\'') {
          index += 4;
          continue;
        }
        if (vv == '{' || vv == '}' || vv == '\\')
          return result.toString();
        index++;
      }
    }
    return result.toString();
    }
  }

  /**
   * decode unicode string to one character. Assume, that \{code}[?] is input format.
   *
   * @param code
   *            unicode charater code
   * @return unicode decoded string
   */
  public String decodeUni(String code) {
    try {
      int cod = Integer.parseInt(code);
      // The cast keeps the low 16 bits, so a negative value such as -3913 maps to 61623.
      // Unparsable code gives an empty string.
      return "" + (char) cod;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * decode hex to char format, if table is present, decode by table.
   *
   * @param code
   *            hexadecimal code
   * @param eTable
   *            table of chars(or null for win and no table)
   * @return decoded character
   */
  public static String decodeHex(String code, char[] eTable) {
    try {
      // With no table the byte value is used as the char code directly.
      int cod = Integer.parseInt(code, 16);
      if (eTable == null)
        return "" + (char) cod;
      else
        return "" + CharManager.correctChar(cod, eTable);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * process and read one specified block acting globaly (from "{" to corresponding "}").
   *
   * @param data
   *            data of RTF file
   * @return true if block is critical, else false
   * @throws Exception
   *             badly formated file
   */
  public boolean processBlock(String data) throws Exception {
    // regionMatches is false when the range goes past the end, so a '{' at the end of data is
    // never taken for one of these groups.
    if (data.regionMatches(index + 1, "\\fonttbl", 0, 8)) {
      int newIndex = findBlockEnd(data, index);
      fontTbl = data.substring(index, newIndex);
      index = newIndex;
      return true;
    }
    if (data.regionMatches(index + 1, "\\colortbl", 0, 9)) {
      int newIndex = findBlockEnd(data, index);
      colorTbl = data.substring(index, newIndex);
      index = newIndex;
      return true;
    }
    if (data.regionMatches(index + 1, "\\info", 0, 5)) {
      int newIndex = findBlockEnd(data, index);
      info = data.substring(index, newIndex);
      index = newIndex;
      return true;
    }
    if (data.regionMatches(index + 1, "\\stylesheet", 0, 11)) {
      int newIndex = findBlockEnd(data, index);
      stylesheet = data.substring(index, newIndex);
      index = newIndex;
      return true;
    }
    // A "{\*\" group is an optional destination and is dropped with its content.
    if (data.regionMatches(index + 1, "\\*\\", 0, 3)) {
      index = findBlockEnd(data, index);
      return true;
    }
    return false;
  }

  /**
   * read Document from specified file.
   *
   * @param fileName
   *            name of file to be read
   * @return dom structura of read document
   * @throws Exception
   *             if any IO error occures
   */
  public Document readDoc(String fileName) throws Exception {
    //READ DATA
    readData(fileName);

    // This text is a tag stream that is not yet well-formed XML; correctXML fixes the nesting
    // first.
    String outDataTMP = outData.toString();
    //correct XML format
    String corrected = RTFUtils.correctXML(outDataTMP);

    Document doc = DOMFactory.getEmptyDocument(null);

    DocumentFragment fr = new XMLParser().parseString(doc, corrected, null);
    // correctXML wraps everything in one body element, which is taken as the first child. Empty
    // input yields "", and this cast then fails.
    Element body = (Element) fr.getFirstChild();

    //CLEAN
    RTFUtils.cleanGarbage(body);
    RTFUtils.renameTags(body);
    RTFUtils.correctHeaders(body);

    // The info group was collected during readData, so this must follow it; info is null if the
    // file had none.
    RTFInfoReader hr = new RTFInfoReader(info, encTable, conv);
    Element root = hr.parseInfo(doc);

    doc.appendChild(root);
    // The body goes into the last child of the root made by RTFInfoReader.
    root.getLastChild().appendChild(body);

    return doc;
  }

  /**
   * update current unicode character count.
   *
   * @param cCond
   *            current condition
   */
  private void updateUCValue(String cCond) {
    try {
      // The number follows "uc"; a bad value keeps the previous count.
      int newUC = Integer.parseInt(cCond.substring(2));
      lastUCValue = newUC;
    } catch (Exception e) {
    } //Nezmení hodnotu jestly je hodnota nesprávná
  }

  /**
   * count of characters to fully specify the unicode character.
   */
  int lastUCValue = 1;

  /**
   * find first global block occurence from index.
   *
   * @param data
   *            data of file to search
   * @param start
   *            start index
   * @return index of start, or -1 if not found
   */
  public static int findBlockStart(String data, int start) {
    for (int i = start; i < data.length(); i++) {
      // Jumps ahead to the next '{'; one preceded by a backslash is escaped and is skipped.
      i = data.indexOf('{', i);
      if (i == -1)
        break;
      if (i == 0)
        return i;
      if (data.charAt(i - 1) != '\\')
        return i;
    }
    return -1;
  }

  /**
   * find close of global block starting from specified index.
   *
   * @param data
   *            data file to search
   * @param start
   *            start index
   * @return index right after the end of block
   * @throws Exception
   *             if block has not been found
   */
  public static int findBlockEnd(String data, int start) throws Exception {
    // start must index the opening '{'; counting starts after it at depth 1.
    int i = start + 1;
    {
      int brCount = 1;
      char ch = 0;
      while (i < data.length()) {
        ch = data.charAt(i);
        if (ch == '{') {
          // An escaped brace does not change the depth. A '{' after an escaped backslash
          // ("\\\\{") is not escaped.
          if (isEscaped(data, i)) {
            i++;
            continue;
          }
          brCount++;
        }
        if (ch == '}') {
          if (isEscaped(data, i)) {
            i++;
            continue;
          }
          brCount--;
          if (brCount == 0)
            return i + 1; //first space after block
        }
        i++;
      }
    }

    throw new Exception("Unexpected end of file. Expected '}'.");
  }

  /**
   * tell whether the char at given index is preceded by an odd number of backslashes.
   */
  private static boolean isEscaped(String data, int i) {
    int n = 0;
    while (i - 1 - n >= 0 && data.charAt(i - 1 - n) == '\\')
      n++;
    return n % 2 == 1;
  }
}
