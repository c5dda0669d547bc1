/*
 * Character data that keeps its text in data, never null. The offset methods first pass through
 * check, then rebuild the string with substring, cutting a count that runs past the end.
 */
package clark.dom.impl;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/**
 * Character data (text, CDATA sections and comments); the string is kept in
 * the data field.
 */
public abstract class ClarkCharacterData extends ClarkAbstractNode implements CharacterData
{
/**
 * A null given to the constructor, setData or setNodeValue is stored as "".
 */
String data;

ClarkCharacterData(String data)
	{
	this.data = data==null ? "" : data;
	}

public String getData() throws DOMException
	{
	return data;
	}

public void setData(String data) throws DOMException
	{
	this.data = data==null ? "" : data;
	}

public String getNodeValue() throws DOMException
	{
	return data;
	}

public void setNodeValue(String nodeValue) throws DOMException
	{
	setData(nodeValue);
	}

public int getLength()
	{
	return data.length();
	}

public String substringData(int offset, int count) throws DOMException
	{
	check(offset, count);
	// The end is cut at the length: on "hello", substringData(3, 10) gives "lo".
	return data.substring(offset, Math.min(data.length(), offset+count));
	}

public void appendData(String arg) throws DOMException
	{
	data = data+arg;
	}

public void insertData(int offset, String arg) throws DOMException
	{
	check(offset, 0);
	// An offset equal to the length is allowed and appends: "ab" with insertData(2, "c") gives
	// "abc".
	data = data.substring(0, offset)+arg+data.substring(offset);
	}

public void deleteData(int offset, int count) throws DOMException
	{
	replaceData(offset, count, "");
	}

public void replaceData(int offset, int count, String arg) throws DOMException
	{
	check(offset, count);
	// On "hello", replaceData(1, 2, "X") gives "hXlo"; a count past the end removes the rest of
	// the text.
	data = data.substring(0, offset)+arg+data.substring(Math.min(data.length(), offset+count));
	}

private void check(int offset, int count)
	{
	// An offset equal to the length passes; a negative offset or count, or an offset beyond the
	// length, throws INDEX_SIZE_ERR.
	if (offset<0 || count<0 || offset>data.length())
		throw new ClarkDOMException(DOMException.INDEX_SIZE_ERR, "offset "+offset+" out of the data");
	}

public String toString()
	{
	return data;
	}
}
