package clark.loader;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts every file and is used only to carry an encoding label and
 * its id.
 */
public class DefaultFileFilter extends FileFilter
{
 public final static String UNICODE_UTF_16_L_E_TEXT_FILE_LABEL = "UNICODE(UTF-16LE)Text File";
 public final static String UNICODE_UTF_16_B_E_TEXT_FILE_LABEL = "UNICODE(UTF-16BE)Text File";
 public final static String UNICODE_UTF_8_TEXT_FILE_LABEL = "UNICODE(UTF-8)Text File";
 public final static String ASCII_TEXT_FILE_LABEL = "ASCII Text File";
 /**
  * These ids pair with the labels above; convertEncoding and convert translate between the two
  * forms.
  */
 public final static short ASCII = 0;
 public final static short UTF_8 = 1;
 public final static short UTF_16BE = 2;
 public final static short UTF_16LE = 3;
 String description;
 short id;

 /**
  *Contructs a Default File Filter with a given description and an ID
  *for that description.
   */
 public DefaultFileFilter(String desc,short id_)
 {
  description = desc;
  id = id_;
 }

 /**
  *Accepts every file.
   */
 @Override
 public boolean accept(File f){return true;}

 /**
  *Returns the textual description of the filter.
   */
 @Override
 public String getDescription(){return description;}

 /**
  *Returns the ID of the filter.
   */
 public short getId()
 {
  return id;
 }

 /**
  *Converts an encoding description to its id.
  *@param s the description to be converted. The supported descriptions are:
  *		<code>ASCII Text File</code> for ASCII encoding.<br>
  *		<code>UNICODE(UTF-8)Text File</code> for UTF-8 encoding.<br>
  *		<code>UNICODE(UTF-16BE)Text File</code> for UTF-16BE encoding.<br>
  *		<code>UNICODE(UTF-16LE)Text File</code> for UTF-16LE encoding.<br>
  *		For other values the method returns <code>UTF-8</code> ecoding.
  *@see DefaultFileFilter#convert
   */
 public static short convertEncoding(String s)
 {
  if(s.equals(ASCII_TEXT_FILE_LABEL))return ASCII;
  if(s.equals(UNICODE_UTF_8_TEXT_FILE_LABEL))return UTF_8;
  if(s.equals(UNICODE_UTF_16_B_E_TEXT_FILE_LABEL))return UTF_16BE;
  if(s.equals(UNICODE_UTF_16_L_E_TEXT_FILE_LABEL))return UTF_16LE;
  // Any unrecognised label, including a differently cased one, falls back to UTF-8 rather than
  // failing.
  return UTF_8;
 }

 /**
  *A method that converts an encoding id to textual description.
  *@param i the id to be converted.
  *		The supported id's are with modes as returned by
  *		{@link #convertEncoding convertEncoding} method.
  *@see DefaultFileFilter#convertEncoding
   */
 public static String convert(short i)
 {
  switch(i)
  {
   case ASCII: return ASCII_TEXT_FILE_LABEL;
   case UTF_8: return UNICODE_UTF_8_TEXT_FILE_LABEL;
   case UTF_16BE: return UNICODE_UTF_16_B_E_TEXT_FILE_LABEL;
   // Every id other than ASCII, UTF_8 and UTF_16BE maps to the UTF-16LE label, so convert is not
   // the exact inverse of convertEncoding for out-of-range ids.
   default: return UNICODE_UTF_16_L_E_TEXT_FILE_LABEL;
  }
 }
}
