package clark.charConverter;

import clark.common.ClarkRuntime;
import clark.xpath.MainXPath;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CharManager
{
  public static final int DEFAULT = 0;
  public static final int CYRILLIC = 1;
  public static final int LATIN_1 = 2;
  public static final int LATIN_2 = 3;
  public static final int LATIN_5 = 4;
  public static final int GREEK = 5;
  public static final int HEBREW = 6;
  public static final int BALTIC = 7;
  public static final int ARABIC = 8;
  public static final int THAI = 9;
  public static final int VIET_NAM = 10;

  public static final int ISO_CYRILLIC = 11;
  public static final int ISO_GREEK = 12;
  public static final int ISO_TURKISH = 13;
  public static final int ISO_ARABIC = 14;
  public static final int ISO_BALTIC = 15;
  public static final int ISO_HEBREW = 16;
  public static final int ISO_LATIN_9 = 17;
  public static final int ISO_LATIN_1 = 18;
  public static final int ISO_LATIN_2 = 19;
  public static final int ISO_LATIN_3 = 20;
  
  public static final int OEM_CYRILLIC = 21;
  public static final int OEM_US = 22;
  public static final int OEM_ARABIC = 23;
  public static final int OEM_GREEK = 24;
  public static final int OEM_BALTIC = 25;
  public static final int OEM_LATIN1 = 26;
  public static final int OEM_LATIN2 = 27;
  public static final int OEM_TURKISH = 28;
  public static final int OEM_LATIN1E = 29;
  public static final int OEM_HEBREW = 30;
  public static final int OEM_RUSSIAN = 31;

  public static final int KOI8_R = 32;
  public static final int KOI8_U = 33;
  public static final int KOI8_C = 34;
  
  public static String NL  = (System.getProperty("line.separator") != null)?(System.getProperty("line.separator")):("\r\n");                       
  public static String FILE_SEP  = (System.getProperty("file.separator") != null)?(System.getProperty("file.separator")):("/");

  private static HashMap<Character,Character> cachedReverseTable = null;
  private static int cachedReverseTableId = -1;
  private static char[] cachedTable = null;
  private static String cachedTableId = null;
  
  public static HashMap<Character,Character> getReverseTable(int encID)
  {
	if(encID == cachedReverseTableId && cachedReverseTable != null)
		return cachedReverseTable;
	  
	Document doc = null;
	cachedReverseTable = new HashMap<Character,Character>(160);
	cachedReverseTableId = encID;
	  
	String fileName = "resources/enc/"+getFileName(encID);
	
	try
   {
	doc = ClarkRuntime.getJarLoader().loadXML(fileName, (short)0);
   }
   catch(Exception e)
   { return cachedReverseTable;}
        
   LinkedList uniChars = MainXPath.processXPath("/TR/td[2]", doc.getDocumentElement());
   ListIterator iter = uniChars.listIterator();
   
   int uniCode, newCode;
   
   Node uniCodeNode;
   Node textCh;
   
   while(iter.hasNext())
   {
    uniCodeNode = (Node)iter.next();
    textCh = uniCodeNode.getFirstChild();
    if(textCh == null || textCh.getNodeType()!= Node.TEXT_NODE) continue;
    uniCode = getCode(textCh.toString());
    if(uniCode < 128) continue;
   
    LinkedList tempList = MainXPath.processXPath("preceding-sibling::td/text()", uniCodeNode);
    if(tempList.size() == 0) continue;
    
    Node newCodeNode = (Node)tempList.get(0);
    if(newCodeNode.getNodeType()!= Node.TEXT_NODE) continue;
   
    newCode = getCode(newCodeNode.toString());
    if(newCode < 128 || newCode > 255) continue;
   
    cachedReverseTable.put(new Character((char)uniCode), new Character((char)newCode));
   }
  
   return cachedReverseTable;
  }
  
  public static char[] getTable(String fileName)
  {
	  if(fileName.equals(cachedTableId)  && cachedTable != null)
		 return cachedTable;
	  
	  Document doc = null;
      
      try
      {
       doc = ClarkRuntime.getJarLoader().loadXML(fileName, (short)0);
      }
      catch(Exception e)
      { return null;}
        
      LinkedList oldChars = MainXPath.processXPath("/TR/td[1]", doc.getDocumentElement());
      if(oldChars.size() == 0)
        return null;

      cachedTable = new char[128];
      cachedTableId = fileName;
      
      Arrays.fill(cachedTable, '\u0000');
      
      int added = 0;
      
      ListIterator iter = oldChars.listIterator();
      
      int oldCode, newCode;
      
      Node oldCodeNode;
      Node textCh;
      
      while(iter.hasNext())
      {
       oldCodeNode = (Node)iter.next();
       textCh = oldCodeNode.getFirstChild();
       if(textCh == null || textCh.getNodeType()!= Node.TEXT_NODE) continue;
        
       oldCode = getCode(textCh.toString());
       if(oldCode < 128 || oldCode > 255) continue;
      
       LinkedList tempList = MainXPath.processXPath("following-sibling::td/text()", oldCodeNode);
       if(tempList.size() == 0) continue;
       
       Node newCodeNode = (Node)tempList.get(0);
       if(newCodeNode.getNodeType()!= Node.TEXT_NODE) continue;
      
       newCode = getCode(newCodeNode.toString());
       if(newCode == -1) continue;
   
       cachedTable[oldCode - 128] = (char)newCode;
	   added++;
      }
      
     return cachedTable;
  }
  
  public static char[] getTable(int encID)
  {
	return getTable("resources/enc/"+getFileName(encID));
  }
  
  private static int  getCode(String text)
  {
    int result = -1;
    try
    {
     result = Integer.parseInt(text.trim(), 16);
    }
    catch(NumberFormatException nfe)
    { return -1;}
    
    return result;
  }
   
  public static String correctChars(byte[] b, int encID)
  {
  	StringBuffer buf = new StringBuffer(b.length);
  	
	char[] convTable = getTable("resources/enc/"+getFileName(encID));
    if(convTable == null)
      return new String(b);

	for(int i = 0; i < b.length; i++)
      buf.append(correctChar(b[i], convTable));
	
    return buf.toString();
  }
  
  public static char correctChar(byte old, char[] conv)
  {
	return correctChar(((int)old) & 0x000000FF, conv); 
  }
  
  public static char correctChar(int code, char[] conv)
  {
	  if(code > 127)
	 {
		 char ch = conv[code - 128];
         if(ch == '\u0000') return (char)code;
         return ch;
	 }
	    		     
	 return (char)code; 
  }
  
  public static byte[] uni2ascii(String data, HashMap conv)
  {
	byte[] buf = new byte[data.length()];
	
	char ch;
	Character chObj;
	
	for(int i = 0; i < data.length(); i++)
	{
      ch = data.charAt(i);
      if(ch >= 128)
      {
       chObj = (Character)conv.get(new Character(ch));
       if(chObj != null)
        buf[i] = (byte)chObj.charValue();
       else
        buf[i] = '?';
      }
      else
       buf[i] = (byte)(ch & 0x000000FF);   	  
    }
	
	return buf;
  }
  
  public static String getFileName(int index)
  {
    switch(index)
    {
      case 1: return "1251.enc";
      case 2: return "1250.enc";
      case 3: return "1252.enc";
      case 4: return "1254.enc";
      case 5: return "1253.enc";
      case 6: return "1255.enc";
      case 7: return "1257.enc";
      case 8: return "1256.enc";
      case 9: return "874.enc";
      case 10: return "1258.enc";

      case 11: return "iso-8859-5.enc";
      case 12: return "iso-8859-7.enc";
      case 13: return "iso-8859-9.enc";
      case 14: return "iso-8859-6.enc";
      case 15: return "iso-8859-4.enc";
      case 16: return "iso-8859-8.enc";
      case 17: return "iso-8859-15.enc";
      case 18: return "iso-8859-1.enc";
      case 19: return "iso-8859-2.enc";
      case 20: return "iso-8859-3.enc";

      case 21: return "OEM-855.enc";
      case 22: return "OEM-437.enc";
      case 23: return "OEM-720.enc";
      case 24: return "OEM-737.enc";
      case 25: return "OEM-775.enc";
      case 26: return "OEM-850.enc";
      case 27: return "OEM-852.enc";
      case 28: return "OEM-857.enc";
      case 29: return "OEM-858.enc";
      case 30: return "OEM-862.enc";
      case 31: return "OEM-866.enc";

      case 32: return "koi8-r.enc";
      case 33: return "koi8-u.enc";
      case 34: return "koi8-c.enc";
    }
    
    return "";
  }
  
  public static String getEncName(int index)
  {
    switch(index)
    {
      case 1: return "Cyrillic (Windows-1251)";
      case 2: return "Latin 1 (Windows-1250)";
      case 3: return "Latin 2 (Windows-1252)";
      case 4: return "Latin 5 (Windows-1254)";
      case 5: return "Greek (Windows-1253)";
      case 6: return "Hebrew (Windows-1255)";
      case 7: return "Baltic (Windows-1257)";
      case 8: return "Arabic (Windows-1256)";
      case 9: return "Thai (Windows-874)";
      case 10: return "Viet Nam (Windows-1258)";

      case 11: return "Cyrillic (ISO 8859-5)";
      case 12: return "Greek (ISO 8859-7)";
      case 13: return "Turkish (ISO 8859-9)";
      case 14: return "Arabic (ISO 8859-6)";
      case 15: return "Baltic (ISO 8859-4)";
      case 16: return "Hebrew (ISO 8859-8)";
      case 17: return "Latin 9 (ISO 8859-15)";
      case 18: return "Latin 1 (ISO 8859-1)";
      case 19: return "Latin 2 (ISO 8859-2)";
      case 20: return "Latin 3 (ISO 8859-3)";

      case 21: return "Cyrillic (OEM 855)";
      case 22: return "US Codepage (OEM 437)";
      case 23: return "Arabic (OEM 720)";
      case 24: return "Greek (OEM 737)";
      case 25: return "Baltic (OEM 775)";
      case 26: return "Multilingual Latin 1 (OEM 850)";
      case 27: return "Latin 2 (OEM 852)";
      case 28: return "Turkish (OEM 857)";
      case 29: return "Multilingual Latin 1 + euro (OEM 858)";
      case 30: return "Hebrew (OEM 862)";
      case 31: return "Russian (Cyrillic 2) (OEM 866)";

      
      case 32: return "Cyrillic Russian (KOI8-R)";
      case 33: return "Cyrillic Ukrainian (KOI8-U)";
      case 34: return "Cyrillic Ancient (KOI8-C)";
    }
    
    return null;
  }

  public static String getISOName(int index)
  {
    switch(index)
    {
      case 1: return "windows-1251";
      case 2: return "windows-1250";
      case 3: return "windows-1252";
      case 4: return "windows-1254";
      case 5: return "windows-1253";
      case 6: return "windows-1255";
      case 7: return "windows-1257";
      case 8: return "windows-1256";
      case 9: return "windows-874";
      case 10: return "windows-1258";

      case 11: return "iso-8859-5";
      case 12: return "iso-8859-7";
      case 13: return "iso-8859-9";
      case 14: return "iso-8859-6";
      case 15: return "iso-8859-4";
      case 16: return "iso-8859-8";
      case 17: return "iso-8859-15";
      case 18: return "iso-8859-1";
      case 19: return "iso-8859-2";
      case 20: return "iso-8859-3";

      case 21: return "IBM855";
      case 22: return "IBM437";
      case 23: return "IBM720";
      case 24: return "IBM737";
      case 25: return "IBM775";
      case 26: return "IBM850";
      case 27: return "IBM852";
      case 28: return "IBM857";
      case 29: return "IBM00858";
      case 30: return "IBM862";
      case 31: return "IBM866";


      case 32: return "KOI8-R";
      case 33: return "KOI8-U";
      case 34: return "KOI8-C";
    }

    return "UTF-8";
  }
}
