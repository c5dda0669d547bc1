package clark.editor.DTDEditor;

import clark.dtd.Attribute;
import clark.validator.AttributeValidator;
import clark.validator.Validator;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Static helpers that validate a table edit in the DTD editor and apply it to the editor's element
 * hashtable, element chooser and entity list.
 */
public class DTDEditorOperations {

	/**
	 * Urgently call the function to add the new element in the hashtable. If
	 * error message returns set the old value in a table cell.
	 * 
	 * @param newElement -
	 *            entered element
	 * @param oldElement -
	 *            old value of element
	 * @param dtdEditor -
	 *            actual dtdEditor
	 * @return true if there is no error
	 */
	public static boolean addElement(String newElement, String oldElement,
			DTDEditorHelpDialog dtdEditor) {
		try {
			addElementInElementsHashtable(newElement, oldElement, dtdEditor);
			return true;
		} catch (Exception ex) {
			// Any validation failure lands here, so every check below reports through this one
			// dialog and returns false, which makes the caller restore the old cell value.
			JOptionPane.showMessageDialog(dtdEditor, ex.getMessage(), "Error",
					JOptionPane.INFORMATION_MESSAGE);
			// Selection goes back to the cell still being edited, so the user stays on the
			// rejected value.
			int column = dtdEditor.allTagsTable.getEditingColumn();
			int row = dtdEditor.allTagsTable.getEditingRow();
			dtdEditor.allTagsTable.changeSelection(row, column, false, false);
			dtdEditor.allTagsTable.requestFocus();
			return false;
		}
	}

	/**
	 * Changes the name of the element. If it is inserted name in allTagsTable
	 * changes it in the element list.
	 * 
	 * @param newElement -
	 *            entered element name
	 * @param oldElement -
	 *            old value of element
	 * @param dtdEditor -
	 *            actual dtdEditor
	 */
	private static void addElementInElementsHashtable(String newElement,
			String oldElement, DTDEditorHelpDialog dtdEditor) throws Exception {
		// The name list is read before any check, so the duplicate test below sees the names as
		// they were before this edit.
		LinkedList elementsList = dtdEditor.getElementsList();
		// An unchanged name is accepted without running the name checks.
		if (newElement.equals(oldElement)) {
			return;
		}
		// Clearing the name deletes the element from the hashtable and the chooser; the row itself
		// stays in the table.
		if (newElement.equals("")) {
			JOptionPane.showMessageDialog(dtdEditor,
					"The old element will be deleted!", "Information",
					JOptionPane.INFORMATION_MESSAGE);
			// remove the element from elementsHashtable and elementChooserForAttributes
			dtdEditor.elementsHashtable.remove(oldElement);
			dtdEditor.elementChooserForAttributes.removeItem(oldElement);
			return;
		}
		// Checked before the syntax test, so a duplicate name reports as a duplicate even when it
		// is also invalid.
		if (elementsList.contains(newElement)) {
			throw new Exception("There is element with name " + newElement
					+ " in the table!");
		}
		// testName returns -1 when the name is valid; any other value rejects it.
		int testResult = Validator.testName(newElement);
		if (testResult != -1) {
			throw new Exception("Element name " + newElement
					+ " is not valid!");
		}
		// check if the tag name has 'xml' prefix
		if (newElement.trim().length() >= 3
				&& newElement.trim().substring(0, 3)
						.compareToIgnoreCase("xml") == 0) {
			// Names starting with "xml" in any case, after trimming, are refused: "XmlFoo" fails,
			// "xm" passes because it is under three characters.
			throw new Exception("Tag name cannot begin with name xml!");
		}
		// An empty old name means the row was new, so the element is added instead of renamed.
		if (oldElement.equals("")) {
			// if the old element is not exists work with hashtable
			// elementsHashtable
			// put in the element hashtable
			dtdEditor.elementChooserForAttributes.addItem(newElement);

			// A new element starts with one blank Attribute, not an empty vector. The save checks
			// skip this single all-empty entry, and updateAttributes can edit row 0 directly.
			Vector<Attribute> nullTableVector = new Vector<Attribute>();
			Attribute emptyAttribute = new Attribute();
			nullTableVector.add(emptyAttribute);
			dtdEditor.elementsHashtable.put(newElement, nullTableVector);
		} else {
			// if the old element is exists = rename it
			JOptionPane.showMessageDialog(dtdEditor,
					"The old element will be renamed!", "Information",
					JOptionPane.INFORMATION_MESSAGE);
			renameElement(newElement, oldElement, dtdEditor);
		}
	}

	/**
	 * Renames the element.
	 * 
	 * @param newElement -
	 *            entered element name
	 * @param oldElement -
	 *            old value of element
	 * @param dtdEditor -
	 *            actual dtdEditor
	 */
	public static void renameElement(String newElement, String oldElement,
			DTDEditorHelpDialog dtdEditor) {
		// rename the element
		int pos = 0;
		while (pos < dtdEditor.elementChooserForAttributes.getItemCount()
				&& !oldElement.equals(dtdEditor.elementChooserForAttributes.getItemAt(pos))) {
			pos++;
		}
		// The chooser item is removed before the new name is inserted at pos, the old
		// element's position in the list.
		dtdEditor.elementChooserForAttributes.removeItem(oldElement);
		dtdEditor.elementChooserForAttributes.insertItemAt(newElement, pos);
		// rename the element also in hash
		if (dtdEditor.elementsHashtable != null) {
			// The same attribute vector is moved to the new key, so the element keeps its
			// attributes through the rename.
			Vector<Attribute> oldVector = dtdEditor.elementsHashtable.get(oldElement);
			dtdEditor.elementsHashtable.remove(oldElement);
			dtdEditor.elementsHashtable.put(newElement, oldVector);
		}
	}
	
	/**
	 * Urgently call the function to add the new attribute in the hashtable. If
	 * error message returns set the old value in a table cell.
	 * 
	 * @param newAttribute -
	 *            value of new attribute
	 * @param oldAttribute -
	 *            value of old attribute
	 * @param row -
	 *            the changed cell row
	 * @param column -
	 *            changed cell column
	 * @param dtdEditor -
	 *            actual dtdEditor
	 * @return true if there is no problems
	 */
	public static boolean addAttribute(String newAttribute,
			String oldAttribute, int row, int column,
			DTDEditorHelpDialog dtdEditor) {
		// Same pattern as addElement, but errors point back to the attribute table's editing cell.
		try {
			addAttributeInElementsHashtable(newAttribute, oldAttribute, row,
					column, dtdEditor);
			return true;
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(dtdEditor, ex.getMessage(), "Error",
					JOptionPane.INFORMATION_MESSAGE);
			int columnError = dtdEditor.allAttributesForElementTable
					.getEditingColumn();
			int rowError = dtdEditor.allAttributesForElementTable
					.getEditingRow();
			dtdEditor.allAttributesForElementTable.changeSelection(rowError,
					columnError, false, false);
			dtdEditor.allAttributesForElementTable.requestFocus();
			return false;
		}
	}

	/**
	 * Adds the new attribute in the hashtable. In column 0 (name of the
	 * attribute validates if a name is active and exists)
	 * @param newAttribute -
	 *            value of new attribute
	 * @param oldAttribute -
	 *            value of old attribute
	 * @param row -
	 *            the changed cell row
	 * @param column -
	 *            changed cell column
	 * @param dtdEditor -
	 *            actual dtdEditor
	 */
	private static void addAttributeInElementsHashtable(String newAttribute,
			String oldAttribute, int row, int column,
			DTDEditorHelpDialog dtdEditor) throws Exception {
		String element = (String) dtdEditor.elementChooserForAttributes
				.getSelectedItem();
		// The attributes edited belong to whichever element is selected in the chooser; a
		// selection with no hashtable entry gives null here.
		Vector<Attribute> attributesVector = dtdEditor.elementsHashtable.get(element);

		// Only name edits in column 0 count as "unchanged"; type and default edits are always
		// reprocessed.
		if (column == 0 && newAttribute.equals(oldAttribute)) {
			return;
		}
		LinkedList<String> attributes = new LinkedList<String>();
        for (int i = 0; i < attributesVector.size(); i++) {
			Attribute attr = attributesVector.get(i);
			String attrName = attr.getName();
			attributes.add(attrName);
        }
		// Clearing an attribute name removes that row's Attribute from the vector.
		if (column == 0 && newAttribute.equals("")) {
			// the name of the attribute is empty => delete the attribute
			attributesVector.remove(row);
			return;
		}
		// The duplicate test uses the names from before the edit, so renaming a row to a name used
		// by another row is rejected.
		if (column == 0 && attributes.contains(newAttribute)) {
			throw new Exception("There is attribute with name " + newAttribute
					+ " in the table!");
		}
		if (column == 0 && Validator.testName(newAttribute) != -1) {
			throw new Exception("Attribute name " + newAttribute
					+ " is not valid!");
		}
		// The vector returned is the same one held in the hashtable and is stored under the
		// element again.
		Vector<Attribute> attrVector = updateAttributes(newAttribute, row, column, dtdEditor);
		// update the hashtable
		dtdEditor.setElement(element, attrVector);
	}

	/**
	 * The new Attribute is added to database. Returns the new vector of
	 * attributes.
	 * 
	 * @param aValue -
	 *            the entered value
	 * @param row -
	 *            the changed cell row
	 * @param column -
	 *            changed cell column
	 * @param dtdEditor -
	 *            actual dtdEditor
	 * @return Vector<Attribute> with the new attributes
	 */
	private static Vector<Attribute> updateAttributes(String aValue, int row,
			int column, DTDEditorHelpDialog dtdEditor) throws Exception {
		String element = (String) dtdEditor.elementChooserForAttributes.getSelectedItem();
		Vector<Attribute> attributes = dtdEditor.elementsHashtable.get(element);
		// When the vector is empty a blank Attribute is inserted at row; this works only for row
		// 0, and any other row throws on an empty vector.
		Attribute rowAttribute = new Attribute();
		if (!attributes.isEmpty()) {
			rowAttribute = attributes.get(row);
		} else {
			attributes.add(row, rowAttribute);
		}
		switch (column) {
		case 0:
			// The name is validated a second time here because this method also handles columns 1
			// and 2.
			if (Validator.testName(aValue) != -1) {
				throw new Exception(" Illegal Attribute name!");
			}
			rowAttribute.setName(aValue);
			break;
		case 1:
			// process all possible values for the Attribute Type
			aValue = AttributeValidator.processAttributeType(aValue);
			rowAttribute.setType(aValue);
			break;
		case 2:
			// process all possible attribute values
			aValue = AttributeValidator.processDefaultAttributeValue(aValue, 1);
			// The default value can be checked against the type only once a type is set; with no
			// type it is stored after processing alone.
			if (!rowAttribute.getTypeText().equals("")) {
				// check whether the attribute value is valid according the
				// attribute type
				String errorMessage = AttributeValidator.checkIfAttrValueValid(
						rowAttribute, aValue);
				if (errorMessage != null) {
					throw new Exception(errorMessage);
				}
			}
			rowAttribute.setDefault(aValue);
			break;
		}
		return attributes;
	}

	/**
	 * urgently call the function to add the new entity in the entity table. If
	 * error message returns set the old value in a table cell.
	 * 
	 * @param newEntity -
	 *            the value of new entity
	 * @param oldElement -
	 *            value of old entity
	 * @param row -
	 *            the changed cell row
	 * @param column -
	 *            changed cell column
	 * @param dtdEditor - -
	 *            actual dtdEditor
	 * @return true if and only if there is no errors
	 */
	public static boolean addEntity(String newEntity, String oldElement,
			int row, int column, DTDEditorHelpDialog dtdEditor) {
		// Same pattern as addElement, but errors point back to the entity table's editing cell.
		try {
			addInEntityList(newEntity, oldElement, row, column, dtdEditor);
			return true;
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(dtdEditor, ex.getMessage(), "Error",
					JOptionPane.INFORMATION_MESSAGE);
			int columnError = dtdEditor.allEntitiesTable
					.getEditingColumn();
			int rowError = dtdEditor.allEntitiesTable.getEditingRow();
			dtdEditor.allEntitiesTable.changeSelection(rowError, columnError,
					false, false);
			dtdEditor.allEntitiesTable.requestFocus();
			return false;
		}
	}

	/**
	 * update the entities list
	 * @param newEntity -
	 *            value of new entity
	 * @param oldEntity -
	 *            value of old entity
	 * @param row -
	 *            the changed cell row
	 * @param column -
	 *            changed cell column
	 * @param dtdEditor - -
	 *            actual dtdEditor
	 */
	private static void addInEntityList(String newEntity, String oldEntity,
			int row, int column, DTDEditorHelpDialog dtdEditor) throws Exception {
		if (newEntity.equals(oldEntity)) {
			return;
		}
		// An empty name removes the old entity from the list.
		if (newEntity.equals("")) {
			dtdEditor.entitiesList.remove(oldEntity);
			return;
		}
		// Names in entityStandart are refused, so user entities cannot redefine the standard
		// entities.
		if (dtdEditor.entityStandart.contains(newEntity)) {
			throw new Exception(
					"Cannot use default entity name! Try another one.");
		}
		if (dtdEditor.entitiesList.contains(newEntity)) {
			throw new Exception("There is entity with name " + newEntity
					+ " in the table!");
		}
		if (Validator.testName(newEntity) != -1) {
			throw new Exception("Entity " + newEntity
					+ " is not valid!");
		}
		// Both branches insert through insertStringInSortedList, which keeps entitiesList sorted;
		// a rename removes the old name first.
		if (oldEntity.equals("")) {
			DTDEditorInitialize.insertStringInSortedList(
					dtdEditor.entitiesList, newEntity);
		} else {
			dtdEditor.entitiesList.remove(oldEntity);
			DTDEditorInitialize.insertStringInSortedList(
					dtdEditor.entitiesList, newEntity);
		}
	}

	public static void clear(DTDEditorHelpDialog dtdEditor) {
		// This sets only the local parameter to null; the caller's editor reference is unchanged.
		dtdEditor = null;
	}
}
