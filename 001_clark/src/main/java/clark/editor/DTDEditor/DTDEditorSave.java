package clark.editor.DTDEditor;

import clark.common.UnifiedTableModel;
import clark.dtd.Attribute;
import clark.dtd.DTD;
import clark.dtd.DTDFactory;
import clark.editor.ClarkEditor;
import clark.memory.Memory;
import clark.validator.AttributeValidator;
import clark.validator.Validator;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Checks the DTD editor tables and turns them into DTD markup, then stores the result in Memory.
 */
public class DTDEditorSave {

	/**
	 * Checks if the necessary data from the DTD editor is present and returns a
	 * boolean value.
	 * 
	 */
	public static boolean hasAllData(DTDEditorMainDialog dtdEditor) {
		// The checks run in order (elements, then attributes, then entities), and only the first
		// problem found is shown.
		try {
			hasAllElements(dtdEditor);
			hasAllAttributes(dtdEditor);
			hasAllEntities(dtdEditor);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(dtdEditor, e.getMessage(),
					"Error in DTD Construction", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * check if there is necessary data in the elements table. Column 0: Element
	 * Name - can't be empty, can't be wrong! Column 1: Element Description -
	 * can't be empty!
	 */
	private static void hasAllElements(DTDEditorMainDialog dtdEditor)
			throws Exception {
		int rowNumber = 0;
		UnifiedTableModel tableModel = (UnifiedTableModel) dtdEditor.allTagsTable.getModel();
		rowNumber = tableModel.getRowCount();
		for (int i = 0; i < rowNumber; i++) {
			// The cast to String assumes every table cell holds a String; a null cell would fail
			// at equals.
			String elementName = (String) dtdEditor.allTagsTable.getValueAt(i,0);
			if (elementName.equals("")) {
				throw new Exception(" Elements table - empty Element name in row "
								+ (i + 1) + "!");
			}
			if (Validator.testName(elementName) != -1) {
				throw new Exception(" Elements table - wrong Element name in row  "
								+ (i + 1) + "!");
			}
			String elementDescription = (String) dtdEditor.allTagsTable.getValueAt(i,1);
			if (elementDescription.equals("")) {
				throw new Exception(" Elements table - empty Element Description in row "
								+ (i + 1) + "!");
			}
		}
	}

	/**
	 * check if there is necessary data in the attributes table. The Table is
	 * empty or from three columns: - Column 0: Name of the Attribute - can't be
	 * empty; - Column 1: Type of the Attribute - can't be empty; - Column 2:
	 * Default value of the Attribute - can't be empty;
	 */
	private static void hasAllAttributes(DTDEditorMainDialog dtdEditor)
			throws Exception {
		LinkedList elementsList = dtdEditor.getElementsList();
		for (int i = 0; i < elementsList.size(); i++) {
			// Elements with no hashtable entry are skipped here, but addAttributesInBuffer reads
			// every element without that guard.
			Vector<Attribute> attributes = dtdEditor.elementsHashtable.get(elementsList.get(i));
			if (attributes != null) {
				for (int j = 0; j < attributes.size(); j++) {
					Attribute currentAttribute = attributes.get(j);
					String attributeName = currentAttribute.getName();
					String attributeType = currentAttribute.getTypeText();
					String attributeDefault = currentAttribute.getDefault();
					// this Attribute can't be validated as empty - leave it
					if (attributes.size() == 1
							&& attributeName.equals("")
							&& attributeType.equals("")
							&& attributeDefault.equals("")) {
						continue;
					}
					if (attributeName.equals("")) {
						throw new Exception(" Attributes table - Element "
										+ (String) elementsList.get(i)
										+ " - Empty Attribute name in row "
										+ (j + 1) + "!");
					} else if (attributeType.equals("")) {
						throw new Exception(" Attributes table - Element "
										+ (String) elementsList.get(i)
										+ " - Empty Attribute Type in row "
										+ (j + 1) + "!");
					} else if (attributeDefault.equals("")) {
						throw new Exception(" Attributes table - Element "
										+ (String) elementsList.get(i)
										+ " - Empty Attribute Default Value in row "
										+ (j + 1) + "!");
					}
				}
			}
		}
	}

	/**
	 * check if there is necessary data in the entities table. Column 0:
	 * Entity Name - can't be empty; Column 1: Entity Value - can't be empty;
	 */
	private static void hasAllEntities(DTDEditorMainDialog dtdEditor)
			throws Exception {
		int rowNumber = 0;
		UnifiedTableModel tableModel = (UnifiedTableModel) dtdEditor.allEntitiesTable.getModel();
		rowNumber = tableModel.getRowCount();
		for (int i = 0; i < rowNumber; i++) {
			String entityName = (String) dtdEditor.allEntitiesTable.getValueAt(i,0);
			if (entityName.equals("")) {
				throw new Exception(" Entity table - Empty Entity Name in row "
								+ (i + 1) + "!");
			}
			String entityValue = (String) dtdEditor.allEntitiesTable.getValueAt(i, 1);
			if (entityValue.equals("")) {
				throw new Exception(" Entity table - Empty Entity Value in row "
								+ (i + 1) + "!");
			}
		}
	}

	/**
	 * the elements from the table are taken, create ELEMENT TAG and put it in
	 * stringBuffer
	 * 
	 * @param buffer -
	 *            the buffer for putting in the elements
	 */
	static void addElementsInBuffer(StringBuffer buffer, DTDEditorMainDialog dtdEditor) {
		int rowNumber = 0;
		UnifiedTableModel tableModel = (UnifiedTableModel) dtdEditor.allTagsTable.getModel();
		rowNumber = tableModel.getRowCount();
		for (int i = 0; i < rowNumber; i++) {
			// Each declaration is appended with no separator between it and the next one.
			String tag = new String();
			tag = "<!ELEMENT "
					+ (String) dtdEditor.allTagsTable.getValueAt(i, 0) + " "
					+ (String) dtdEditor.allTagsTable.getValueAt(i, 1) + ">";
			buffer.append(tag);
		}
	}

	/**
	 * the attributes from the Vector<Attribute> are taken, create ATTLIST TAG
	 * and put it in stringBuffer
	 * 
	 * @param buffer -
	 *            the buffer for putting in the attributes
	 * @throws Exception 
	 */
	static void addAttributesInBuffer(StringBuffer buffer, DTDEditorMainDialog dtdEditor) throws Exception {
		LinkedList elementsList = dtdEditor.getElementsList();
		for (int i = 0; i < elementsList.size(); i++) {
			String tag = new String();
			// Every element gets an ATTLIST, even when its only attribute is the blank one, which
			// gives "<!ATTLIST name >".
			tag = tag.concat(" \n <!ATTLIST "
					+ (String) elementsList.get(i) + " \n ");
			Vector<Attribute> attributes = dtdEditor.elementsHashtable.get(elementsList.get(i));
			for (int j = 0; j < attributes.size(); j++) {
				Attribute attribute = attributes.get(j);
				String attrName = attribute.getName().trim();
				String attrType = attribute.getTypeText().trim();
				String attrDefValue = attribute.getDefault().trim();
				// this Attribute can't be validated as empty - leave it
				if (attributes.size() == 1 && attrName.length() == 0
						&& attrType.length() == 0 && attrDefValue.length() == 0) {
					continue;
				}
				// process all possible values for the Attribute Default Value
				try {
					// The default value is processed in mode 0 for output here, unlike mode 1 used
					// while editing.
					attrDefValue = AttributeValidator.processDefaultAttributeValue(attrDefValue, 0);
				} catch (Exception e) {
					throw new Exception(e.getMessage());
				}
				tag = tag.concat(" \n " + attrName + " " + attrType + " "
						+ attrDefValue);
			}
			tag = tag.concat(">\n");
			buffer.append(tag);
		}
	}

	/**
	 * the elements from the table are taken, create ENTITY TAG and put it in
	 * stringBuffer
	 * 
	 * @param buffer -
	 *            the buffer for putting in the entities
	 */
	static void addEntitiesInBuffer(StringBuffer buffer, DTDEditorMainDialog dtdEditor) {
		int rowNumber = 0;
		UnifiedTableModel tableModel = (UnifiedTableModel) dtdEditor.allEntitiesTable.getModel();
		rowNumber = tableModel.getRowCount();
		// i=5 jumps the first five internal entities
		for (int i = 5; i < rowNumber; i++) {
			String tag = new String();
			tag = "<!ENTITY "
					+ (String) dtdEditor.allEntitiesTable.getValueAt(i, 0) + " "
					+ "\"" + (String) dtdEditor.allEntitiesTable.getValueAt(i, 1)
					+ "\">";
			buffer.append(tag);
		}
	}

	/**
	 * Saves the content of the buffer in DTD format and calls proper module in
	 * memory to add a DTD to the collection
	 */
	static void saveDTD(StringBuffer buffer, String dtdName, DTDEditorMainDialog dtdEditor) throws Exception{
		// The buffer is parsed back into a DTD, and parse errors reach the caller as exceptions.
		DTD dtd = DTDFactory.createDTDFromString(new String(buffer));
		LinkedList elements = dtd.getAllTags();
		// In update mode the DTD stored under dtdName is replaced, and no DOCTYPE is asked for.
		if (dtdEditor.isUpdate){
			Memory.getMemory().replaceDTD(dtdName,dtd);
		} else{
			String docType = (String) JOptionPane.showInputDialog(
					ClarkEditor.clarkFrame,
					"Choose a preferred DOCTYPE for " + dtdEditor.dtdName,
					"Loading DTD", JOptionPane.DEFAULT_OPTION, null, elements
							.toArray(), elements.getFirst());
			if (docType == null) {
				throw new Exception("You must enter a DOCTYPE!");
			}
			Memory.getMemory().insertDTD(dtd, docType, dtdName);
		}

	}
}
