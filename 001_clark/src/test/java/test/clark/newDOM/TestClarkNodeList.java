package test.clark.newDOM;

import clark.dom.impl.ClarkNodeList;
import clark.dom.impl.DOMFactory;
import clark.loader.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @description Test class for the ClarkNodeList implementation of NodeList.
 */
public class TestClarkNodeList {

	Document doc;
	Node[] clarkNodes;
	NodeList list;
	Node node;
	private static final int MAX = 100;

	/**
	 * @description Set up a new TestClarkNodeList object. Instantiate necessary
	 *              objects. Copy existing Node objects into a new array.
	 * 
	 * @throws Exception
	 */
	@Before
	public void setUp() throws Exception {
		doc = DOMFactory.getEmptyDocument();
		XMLParser parser = new XMLParser();
		Hashtable buffer = new Hashtable();
		String data = readFile("clarkTest.xml");

		// Parsing starts at the offset that parseHeader returns, so the header is not read a
		// second time as content.
		int index = parser.parseHeader(data, buffer);
		parser.parse(doc, data, null, index);
		node = doc.getFirstChild();
		// This snapshot is taken before any test changes the list, so tests can compare the live
		// list against the children as they were parsed.
		clarkNodes = new Node[node.getChildNodes().getLength()];

		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			clarkNodes[i] = node.getChildNodes().item(i);
		}
		// The casts in the tests only hold if getChildNodes on this document returns a
		// ClarkNodeList.
		list = node.getChildNodes();
	}

	/**
	 * Reads the file relative to the working directory in chunks of MAX chars, looping while a
	 * full chunk comes back. For example, 250 chars reads 100, 100, then 50 and stops. If the file
	 * is missing, the stack trace is printed and an empty string is returned.
	 */
	private String readFile(String fileName) {
		char[] charBuf = new char[MAX];
		StringBuilder strBuild = new StringBuilder();

		try {
			File f = new File(fileName);
			BufferedReader buffer = new BufferedReader(new FileReader(f));

			int read = 0;
			do {
				read = buffer.read(charBuf);
				// read returns -1 at end of stream
				if (read > 0) {
					strBuild.append(charBuf, 0, read);
				}
			} while (read == MAX);

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return strBuild.toString();
	}

	/**
	 * Test method for
	 * {@link clark.dom.impl.ClarkNodeList#add(org.w3c.dom.Node)}.
	 */
	@Test
	public void testAddNode() {
		// The entry is already a child of the root, so the test expects add to append it again and
		// raise the length by one.
		Node entry = doc.getFirstChild().getFirstChild();
		ClarkNodeList l = (ClarkNodeList) list;
		int len1 = list.getLength();
		l.add(entry);

		Assert.assertEquals(len1 + 1, l.getLength());
	}

	/**
	 * Test method for
	 * {@link clark.dom.impl.ClarkNodeList#add(org.w3c.dom.Node, int)}.
	 */
	@Test
	public void testAddNodeInt() {
		Node entry = doc.getFirstChild().getFirstChild();
		int index = 2;
		ClarkNodeList list2 = (ClarkNodeList) list;
		// Index 2 requires the root in clarkTest.xml to have at least three children.
		Node oldNode = list.item(index);
		list2.add(entry, index);
		Assert.assertEquals(list.item(index), entry);
		// The node that was at the index moves up one position after the insert.
		Assert.assertEquals(list2.item(index + 1), oldNode);
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkNodeList#item(int)}.
	 */
	@Test
	public void testItem() {
		int index = 2;

		Assert.assertFalse(index > clarkNodes.length && index < 0);
		Assert.assertEquals(clarkNodes[index], list.item(index));
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkNodeList#getLength()}.
	 */
	@Test
	public void testGetLength() {
		Assert.assertEquals(clarkNodes.length, list.getLength());
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkNodeList#toString()}.
	 */
	@Test
	public void testToString() {
	}

	/**
	 * Test method for {@link clark.dom.impl.ClarkNodeList#cloneList()}.
	 */
	@Test
	public void testCloneList() {
		ClarkNodeList list2 = (ClarkNodeList) list;
		// Only the string forms are compared, so the clone must print the same nodes in the same
		// order.
		Assert.assertEquals(list2.toString(), list2.cloneList().toString());
	}

}
