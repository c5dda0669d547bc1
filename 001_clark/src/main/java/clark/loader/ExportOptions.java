package clark.loader;

import clark.info.SysInfoIO;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportOptions
{
 /**
  * Layout modes stored in layoutUsage. The export dialog compares against the raw values 0, 1 and
  * 2, so these numbers must not change.
  */
 public static final int NO_LAYOUT = 0, DTD_LAYOUT = 1, DOC_LAYOUT = 2;

 int layoutUsage;
 boolean useOffsets;
 int spacesCount;
 boolean printDTD, normalizeWS;
 /**
  * Both symbol sets are handed out live by their getters, so changes made through a returned set
  * alter these options.
  */
 private Set<Character> attrSimbols = new HashSet<Character>();
 private Set<Character> textSimbols = new HashSet<Character>();

 /**
  * Defaults are document layout, no offsets, four spaces, no DTD, whitespace normalized, and both
  * symbol sets empty.
  */
 public ExportOptions()
 {
  layoutUsage = DOC_LAYOUT;
  useOffsets = false;
  spacesCount = 4;

  printDTD = false;
  normalizeWS = true;
 }

 public Set<Character> getTextSet()
 {
  return attrSimbols;
 }

 public Element toDOM(Document doc)
 {
  Element el = doc.createElement("exportOptions");
  el.setAttribute("layoutUsage", "" + layoutUsage);
  el.setAttribute("spacesCount", "" + spacesCount);

  // Boolean flags are written only when true, so an absent attribute means false when the element
  // is read back.
  if(useOffsets)el.setAttribute("offs", "y");
  if(printDTD)el.setAttribute("printDTD", "y");
  if(normalizeWS)el.setAttribute("norm", "y");

  if(textSimbols.contains('&'))el.setAttribute("ampText", "y");
  if(textSimbols.contains('\''))el.setAttribute("aposText", "y");
  if(textSimbols.contains('>'))el.setAttribute("gtText", "y");
  if(textSimbols.contains('<'))el.setAttribute("ltText", "y");
  if(textSimbols.contains('\"'))el.setAttribute("quotText", "y");

  if(attrSimbols.contains('&'))el.setAttribute("amp", "y");
  if(attrSimbols.contains('\''))el.setAttribute("apos", "y");
  if(attrSimbols.contains('>'))el.setAttribute("gt", "y");
  if(attrSimbols.contains('<'))el.setAttribute("lt", "y");
  if(attrSimbols.contains('\"'))el.setAttribute("quot", "y");

  return el;
 }

 public void loadData(Element el)
 {
  // Numbers go through SysInfoIO.readInt with the current value passed in. Each flag is set by
  // whether its attribute equals y, and DOM returns an empty string for a missing attribute, so a
  // missing flag reads as false.
  layoutUsage = SysInfoIO.readInt(el, "layoutUsage", layoutUsage);
  spacesCount = SysInfoIO.readInt(el, "spacesCount", spacesCount);

  useOffsets = el.getAttribute("offs").equals("y");
  printDTD = el.getAttribute("printDTD").equals("y");
  normalizeWS = el.getAttribute("norm").equals("y");

  // Symbols are only added here and never removed, so characters already in the sets stay there
  // whatever the element says.
  if(el.getAttribute("ampText").equals("y"))textSimbols.add('&');
  if(el.getAttribute("aposText").equals("y"))textSimbols.add('\'');
  if(el.getAttribute("gtText").equals("y"))textSimbols.add('>');
  if(el.getAttribute("ltText").equals("y"))textSimbols.add('<');
  if(el.getAttribute("quotText").equals("y"))textSimbols.add('"');

  if(el.getAttribute("amp").equals("y"))attrSimbols.add('&');
  if(el.getAttribute("apos").equals("y"))attrSimbols.add('\'');
  if(el.getAttribute("gt").equals("y"))attrSimbols.add('>');
  if(el.getAttribute("lt").equals("y"))attrSimbols.add('<');
  if(el.getAttribute("quot").equals("y"))attrSimbols.add('"');
 }

 public boolean isPreservingSymbolInText(char ch)
 {
  return getTextSimbols().contains(ch);
 }

 public boolean isPreservingSymbolInAttr(char ch)
 {
  return getAttrSimbols().contains(ch);
 }


 /**
  * Both sets start empty, so a false flag turns the remove call into a no-op. Each set therefore
  * ends up holding exactly the characters whose flag is true.
  */
 public ExportOptions(int layout, boolean offs, int spaces, boolean prDTD, boolean doNorm,
  boolean ampText, boolean aposText, boolean gtText, boolean ltText, boolean quotText,
		 boolean ampAttr, boolean aposAttr, boolean gtAttr, boolean ltAttr, boolean quotAttr)
 {
  layoutUsage = layout;
  useOffsets = offs;
  spacesCount = spaces;

  printDTD = prDTD;
  normalizeWS = doNorm;

  setAttrSimbols('&', ampAttr);
  setAttrSimbols('\'', aposAttr);
  setAttrSimbols('>', gtAttr);
  setAttrSimbols('<', ltAttr);
  setAttrSimbols('"', quotAttr);

  setTextSimbols('&', ampText);
  setTextSimbols('\'', aposText);
  setTextSimbols('>', gtText);
  setTextSimbols('<', ltText);
  setTextSimbols('"', quotText);
 }

 public Set<Character> getTextSimbols()
 {
  return textSimbols;
 }

 /**
  * Adds c when check is true and removes it otherwise; adding a character that is already present
  * changes nothing.
  */
 public void setTextSimbols(char c, boolean check)
 {
  if(check)textSimbols.add(c);
  else textSimbols.remove(c);
 }

 public Set<Character> getAttrSimbols()
 {
  return attrSimbols;
 }

 public void setAttrSimbols(char c, boolean check)
 {
  if(check)attrSimbols.add(c);
  else attrSimbols.remove(c);
 }
}
