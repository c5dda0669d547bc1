package clark.loader;

import clark.charConverter.CharManager;
import clark.dtd.Attribute;
import clark.dtd.DTD;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Writes a DTD as text declarations, namely elements, attribute lists, entities and processing
 * instructions, to an output stream.
 */
public class DTDPrinter
{
 private OutputStream out;
 private short encoding;
 private HashMap conv;

 /**
  *Contructs a DTD printer from a stream.
  *@param outPrint the stream to write to.
  *@param enc an encoding to be used to translate characters.
  *@param convTable the conversion table passed on to the exporter.
   */
 public DTDPrinter(OutputStream outPrint, short enc,HashMap convTable)
 {
  out = outPrint;
  encoding = enc;
  conv = convTable;
 }

 /**
  *Exports the DTD to a stream.
  *@param dtd the DTD to be exported.
   */
 public void write(DTD dtd) throws Exception
 {
  // The whole DTD is built as a single string first and handed to DOMPrinter.export with this
  // printer's encoding and conversion table.
  String dtdData = getDTDDefinitions(dtd).toString();
  DOMPrinter.export(out,dtdData,encoding,conv);
 }

 private static String getElementText(String tag,DTD dtd) throws Exception
 {
  StringBuffer text = new StringBuffer(50);
  text.append("<!ELEMENT ").append(tag).append(' ');
  String regExpr = dtd.getRegularExpression(tag);
  text.append(regExpr).append('>').append(CharManager.NL);
  return text.toString();
 }

 private static String getAttributesText(String tag,DTD dtd) throws Exception
 {
  Vector<Attribute> attrs = dtd.getAttributes(tag);
  // A tag with no attribute vector yields no ATTLIST declaration at all.
  if(attrs == null)return "";
  
  StringBuffer text = new StringBuffer(100);
  text.append("<!ATTLIST ").append(tag).append(CharManager.NL);
  for(int i=0;i<attrs.size();i++)
  {
   text.append('\t').append(((Attribute)attrs.get(i)).getName()).append('\t');
   text.append(((Attribute)attrs.get(i)).getTypeText()).append('\t');
   String defVal = ((Attribute)attrs.get(i)).getDefault();
   // A default starting with '#' is a keyword such as #REQUIRED or #IMPLIED and is written
   // unquoted; any other default is wrapped in double quotes as a literal value.
   if(defVal.startsWith("#"))
   {
    // "#FIXED " is 7 characters, so substring(7) is the fixed value itself, which gets quoted
    // after the keyword.
    if(defVal.startsWith("#FIXED "))
    {
     text.append("#FIXED ").append('"').append(defVal.substring(7)).append('"');
    }
    else text.append(defVal);
   }
   else text.append('"').append(defVal).append('"');
   // i is always less than size here, so every attribute line, the last included, ends with a
   // newline before the closing '>'.
   if(attrs.size()>i)text.append(CharManager.NL);
  }
  return text.append('>').append(CharManager.NL).toString();
 }

 private static String getEntitiesText(DTD dtd)throws Exception
 {
  StringBuffer text = new StringBuffer(100);
  for(Enumeration en = dtd.getEntities();en.hasMoreElements();)
  {
   String entity = (String) en.nextElement();
   // The five predefined XML entities are skipped because every XML processor already knows them.
   if(entity.equals("lt")||entity.equals("gt")||entity.equals("amp")||
		  entity.equals("quot")||entity.equals("apos"))continue; //special entities
   String replText = (String)dtd.getReplacementText(entity);
   // The replacement text is written inside double quotes exactly as stored, with no escaping.
   text.append("<!ENTITY ").append(entity).append(" \"").append(replText).append("\">");
   text.append(CharManager.NL);
  }
  return text.toString();
 }

 private static String getPIsText(DTD dtd)throws Exception
 {
  StringBuffer text = new StringBuffer(50);
  for(Enumeration en = dtd.getPINames();en.hasMoreElements();)
  {
   String target = (String)en.nextElement();
   // One target may carry several values; each value becomes its own processing instruction line.
   ListIterator it = dtd.getPIValues(target).listIterator();
   while(it.hasNext())
   {
    String value = (String)it.next();
    text.append("<?").append(target).append(" ").append(value).append("?>").append(CharManager.NL);
   }
  }
  return text.toString();
 }

 /**
  *Chops an element to its base name. For example: title(head) becomes title
  *@param dtdName name of the element to be chopped
  *@return the base name of the element.
   */
 public static String getCanonicalName(String dtdName)
 {
  // Strips a trailing parenthesised suffix only when the name ends with ')' and contains '('; it
  // cuts at the last '(', so "a(b)(c)" becomes "a(b)". An empty name throws
  // StringIndexOutOfBoundsException from charAt(-1).
  return(dtdName.charAt(dtdName.length() - 1) == ')' && dtdName.indexOf('(') != -1) ? dtdName.substring(0, dtdName.lastIndexOf('(')) : dtdName;
 }

 /**
  *Builds the DTD declaration in a <code>StringBuffer</code>.
  *@see StringBuffer
   */
 public static StringBuffer getDTDDefinitions(DTD dtd) throws Exception
 {
  StringBuffer dtdDefinitions = new StringBuffer();
  // Elements come out in the order getAllTagsSorted returns, each element declaration directly
  // followed by its attribute list.
  ListIterator i = dtd.getAllTagsSorted().listIterator();
  while(i.hasNext())
  {
   String tag = (String)i.next();
   String tagDef = getElementText(tag,dtd);
   String attrDef = getAttributesText(tag,dtd);
   dtdDefinitions.append(tagDef);
   dtdDefinitions.append(attrDef);
  }

  // Entities and processing instructions follow all element declarations, in that order.
  String entitiesDef = getEntitiesText(dtd);
  String PIsDef = getPIsText(dtd);

  dtdDefinitions.append(entitiesDef);
  dtdDefinitions.append(PIsDef);

  return dtdDefinitions;
 }

}
