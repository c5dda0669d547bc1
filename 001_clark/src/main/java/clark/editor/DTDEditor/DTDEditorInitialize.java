/*
 * Builds the DTD editor dialog's contents: a tabbed pane of element, attribute, entity and
 * processing-instruction tables, plus a row of buttons whose events go to the dialog. When dtdMode
 * is 1 the tables are filled from the dialog's loaded DTD; otherwise they start with blank or
 * default rows. showEdit is the entry point and calls the private init helpers in a fixed order.
 * Each helper writes tables, models and width counters back into fields of the dialog, so the
 * dialog object is the state they all share. Column widths are estimated at three pixels per
 * character of the longest name or value.
 */
package clark.editor.DTDEditor;

import clark.common.UnifiedTableModel;
import clark.dtd.Attribute;
import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

public class DTDEditorInitialize {  
 
  public static void showEdit(DTDEditorMainDialog dtdEditor, GridBagConstraints c) throws Exception {
    // The frame's cursor is saved and replaced by a wait cursor while the tables are built; it is
    // put back only at the very end of this method.
    Cursor oldCursor = ClarkEditor.clarkFrame.getCursor();
    ClarkEditor.clarkFrame.setCursor(new Cursor (Cursor.WAIT_CURSOR));
    
    dtdEditor.getContentPane().setLayout(dtdEditor.layout);
    // Row 0 holds the tab pane, spanning four grid columns and stretching both ways; the same
    // constraints object is reused for the button row, so each field it depends on is set again
    // there.
    c.insets = new Insets(1, 0, 1, 0);
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    c.weighty = 0.5;
    c.weightx = 0.5;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 4;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;

    
    dtdEditor.tabs = new JTabbedPane();

    try {
      // The element table must be built before the attributes tab, because building it loads every
      // element's attributes through loadAttrData and grows MAX_ELEMENT_SIZE and MAX_ATTR_SIZE,
      // which initAttrInfo then uses for its column widths.
      dtdEditor.allTagsTable = initElementTable(dtdEditor);
    } catch (Exception e) {
      throw new Exception(e);
    }
    // String cells are edited through a DTDEditorTextField wrapped in a standard cell editor, the
    // same setup used for the entity and attribute tables.
    dtdEditor.allTagsTable.setDefaultEditor(String.class,
        new DefaultCellEditor(new DTDEditorTextField(dtdEditor)));
    dtdEditor.elements = new JScrollPane(dtdEditor.allTagsTable);
    
    dtdEditor.tabs.addTab("Elements", dtdEditor.elements);

    
    JPanel attInfo = initAttrInfo(dtdEditor);
    dtdEditor.tabs.addTab("Attributes", attInfo);

    
    dtdEditor.allEntitiesTable = initEntityTable(dtdEditor);
    dtdEditor.allEntitiesTable.setDefaultEditor(String.class,
        new DefaultCellEditor(new DTDEditorTextField(dtdEditor)));
    dtdEditor.entities = new JScrollPane(dtdEditor.allEntitiesTable);
    dtdEditor.tabs.addTab("Entities", dtdEditor.entities);

    
    JScrollPane PIs;
    JTable PIInfo = initPITable(dtdEditor);
    PIs = new JScrollPane(PIInfo);
    dtdEditor.tabs.addTab("Processing Instructions", PIs);

    dtdEditor.tabs.setPreferredSize(new Dimension(dtdEditor.maxX, dtdEditor.maxY));
    dtdEditor.getContentPane().add(dtdEditor.tabs, c);

    // Row 1 holds the buttons, directly below the tabs.
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 4;
    c.weightx = 0.5;
    c.weighty = 0.5;
    c.fill = -1;
    
    JPanel buttons;
    JButton save, update, importDTD, cancel;
    JLabel empty1, empty2, empty3, empty4;
    
    buttons = new JPanel();
    // Labels of two spaces act as gaps between the buttons, because the BoxLayout row puts no
    // space between its children.
    empty1 = new JLabel("  ");
    empty2 = new JLabel("  ");
    empty3 = new JLabel("  ");
    empty4 = new JLabel("  ");
                                                                          
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));

    // "Save" button
    if (dtdEditor.dtdMode == 1){
      // In open mode the button reads "Save As" but keeps the action command "Save", so the
      // listener receives the same command in both modes. The default button is Save for a new DTD
      // and Update in open mode.
      save = new JButton("Save As");
      save.setActionCommand("Save");
      save.addActionListener(dtdEditor);
    } else {
      save = new JButton("Save");
      dtdEditor.getRootPane().setDefaultButton(save);
      save.addActionListener(dtdEditor);
    }
    buttons.add(save);
    
    // "Update" button
    if (dtdEditor.dtdMode == 1){
      update = new JButton("Update");
      update.addActionListener(dtdEditor);
      dtdEditor.getRootPane().setDefaultButton(update);
      buttons.add(empty1);
      buttons.add(update);
    }
    
    // "Search" button
    dtdEditor.search = new JToggleButton("Search", false);
    dtdEditor.search.addActionListener(dtdEditor);
    buttons.add(empty2);
    buttons.add(dtdEditor.search);
    
    // "Import DTD" button
    importDTD = new JButton("Import DTD");
    importDTD.addActionListener(dtdEditor);
    buttons.add(empty4);
    buttons.add(importDTD);
    
    // "Cancel" button
    cancel = new JButton("Cancel");
    cancel.addActionListener(dtdEditor);
    buttons.add(empty3);
    buttons.add(cancel);

    dtdEditor.getContentPane().add(buttons, c);
    
    String mode = null;
    // The title depends on dtdMode: 0 gives "New DTD" and 1 adds the DTD name. Any other value
    // leaves mode null before it is passed to setTitle.
    switch (dtdEditor.dtdMode){
    case 0:
      mode = new String ("New DTD");
      break;
    case 1:
      mode = new String ("Open DTD - " + dtdEditor.dtdName);
      break;
    }
    dtdEditor.setTitle(mode);
    
    ClarkEditor.clarkFrame.setCursor(oldCursor);
    
  }

  private static JTable initElementTable(DTDEditorMainDialog dtdEditor) throws Exception {
    JTable tempT;
    final String[] titles = {
      "Element Name", "Element Description"
    };
    Vector < Vector < String >> content = new Vector < Vector < String >> (); // -> rows
    int MAX_D_ELEMENT_SIZE = dtdEditor.maxX - dtdEditor.MAX_ELEMENT_SIZE - 9;
    Vector < String > row;
    String tempElement;
    String formatDesc;
    String desc = "";
    int elDescLen;
    int elNameLen;
    if (dtdEditor.dtdMode == 1) {
      // Elements from the DTD
      LinkedList sortedElements = dtdEditor.dtd.getAllTagsSorted();
      for (int i = 0; i < sortedElements.size(); i++) {
        row = new Vector < String > ();
        tempElement = (String) sortedElements.get(i);
        row.add(tempElement);
        try {
          // The element's content model is read from the DTD; any failure is wrapped and passed up
          // through showEdit.
          desc = dtdEditor.dtd.getRegularExpression(tempElement);
        } catch (Exception e) {
          throw new Exception(e);
        }
        formatDesc = formatDescription(desc);
        row.add(formatDesc);

        // The name column width is three pixels per character, so "chapter" gives 21.
        // MAX_ELEMENT_SIZE only ever grows and lives on the dialog, so later tabs see the widest
        // name.
        elNameLen = 3 * tempElement.length();
        if (elNameLen > dtdEditor.MAX_ELEMENT_SIZE) {
          dtdEditor.MAX_ELEMENT_SIZE = elNameLen;
        }
        elDescLen = 3 * (formatDesc).length();
        if (elDescLen > MAX_D_ELEMENT_SIZE) {
          MAX_D_ELEMENT_SIZE = elDescLen;
        }
        content.add(row);
        
        // Load the Attributes Data into the elements Hashtable
        dtdEditor.setElement(tempElement, loadAttrData(tempElement, dtdEditor, 1));
      }
    }
    else { // dtd is new
      // A new DTD starts with one empty row, so the table has a cell to type the first element
      // into.
      Vector < String > nullVector = new Vector < String > ();
      nullVector.add("");
      nullVector.add("");
      content.add(nullVector);
    }
    tempT = null;
    tempT = new DTDEditorElementTable(dtdEditor,new DTDEditorTableModel(content, titles, dtdEditor, 1), dtdEditor);
    tempT.getTableHeader().setReorderingAllowed(false);
    tempT.getColumnModel().getColumn(0).setMinWidth(dtdEditor.MAX_ELEMENT_SIZE);
    // The description column gets what is left of maxX after the name column, minus 25.
    tempT.getColumnModel().getColumn(1).setMinWidth(dtdEditor.maxX - dtdEditor.MAX_ELEMENT_SIZE - 25);
    // compute all the necessary stuff to set the right size and behaviour of the table's cells
    tempT.sizeColumnsToFit(3);
    // set scrollable
    tempT.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    return tempT;
  }

  private static JPanel initAttrInfo(DTDEditorMainDialog dtdEditor) {
    JPanel blank;
    JPanel ElementChooser;
    FlowLayout layoutChooser;

    blank = new JPanel();
    // Index 0 of the chooser is the " --none-- " placeholder, so in open mode element names start
    // at index 1. The dialog listens for changes of selection.
    dtdEditor.elementChooserForAttributes = new JComboBox < String > ();
    dtdEditor.elementChooserForAttributes.addItem(" --none-- ");
    dtdEditor.elementChooserForAttributes.setBackground(Color.white);
    dtdEditor.elementChooserForAttributes.addActionListener(dtdEditor);
    if (dtdEditor.dtdMode == 1){
      for (int i =0; i < dtdEditor.getElementsList().size(); i++){
        dtdEditor.elementChooserForAttributes.addItem(dtdEditor.getElementsList().get(i));
      }
    }

    ElementChooser = new JPanel();
    layoutChooser = new FlowLayout();
    layoutChooser.setAlignment(FlowLayout.LEFT);
    layoutChooser.setHgap(20);
    ElementChooser.setLayout(layoutChooser);
    ElementChooser.add(new JLabel("      Choose an element "));
    ElementChooser.add(dtdEditor.elementChooserForAttributes);
    ElementChooser.setPreferredSize(new Dimension(dtdEditor.maxX, 40));

    blank.setLayout(new BorderLayout());
    blank.add("North", ElementChooser);

    final String[] titles = {
      "Attribute Name", "Attribute Type", "Attribute Default Value"
    };

    // The attribute table starts with an empty model stored on the dialog as MyTableM.
    dtdEditor.MyTableM = new AttributeEditorTableModel(new Vector < Attribute > (), titles, dtdEditor);

    dtdEditor.allAttributesForElementTable = new DTDEditorElementTable(dtdEditor,dtdEditor.MyTableM, dtdEditor);

    dtdEditor.allAttributesForElementTable.getTableHeader().setReorderingAllowed(false);

    // The name column uses MAX_ATTR_SIZE, as grown by loadAttrData while the element table was
    // built. Type gets a fixed 120, and default value gets maxX minus 150 minus MAX_ELEMENT_SIZE.
    dtdEditor.allAttributesForElementTable.getColumnModel().getColumn(0).setPreferredWidth(dtdEditor.MAX_ATTR_SIZE);
    dtdEditor.allAttributesForElementTable.getColumnModel().getColumn(1).setPreferredWidth(120);
    dtdEditor.allAttributesForElementTable.getColumnModel().getColumn(2).setPreferredWidth(dtdEditor.maxX - 150 - dtdEditor.MAX_ELEMENT_SIZE);
    dtdEditor.allAttributesForElementTable.sizeColumnsToFit(4);
    dtdEditor.allAttributesForElementTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    dtdEditor.allAttributesForElementTable.setDefaultEditor(String.class, new DefaultCellEditor(new DTDEditorTextField(dtdEditor)));

    dtdEditor.elChooseScroller = new JScrollPane(dtdEditor.allAttributesForElementTable);
    blank.add("Center", dtdEditor.elChooseScroller);

    return blank;
  }

  private static JTable initEntityTable(DTDEditorMainDialog dtdEditor) {
    JTable tempTT;
    JTable tempT;
    final String[] titles = {
      "Entity Name", "Entity Value"
    };

    Vector < Vector < String >> content = new Vector < Vector < String >> (); // -> rows

    int MAX_ENTITY_DESC_SIZE = dtdEditor.maxX - dtdEditor.MAX_ENTITY_SIZE - 9;

    int tempLen;

    // The five predefined XML entities are listed on the dialog so they can be kept apart from
    // user-defined ones.
    dtdEditor.entityStandart = new Vector < String > ();
    dtdEditor.entityStandart.add("amp");
    dtdEditor.entityStandart.add("apos");
    dtdEditor.entityStandart.add("gt");
    dtdEditor.entityStandart.add("lt");
    dtdEditor.entityStandart.add("quot");

    // Entities from the DTD
    if (dtdEditor.dtdMode == 1) {
      LinkedList<String> sortedList = new LinkedList<String>();
      Enumeration entityNames = dtdEditor.dtd.getEntities();
      String name;
      while (entityNames.hasMoreElements()) {
        name = (String) entityNames.nextElement();
        // Predefined names are left out of the sort and then pushed to the front. Each add(0)
        // moves earlier inserts down, so the final order is amp, apos, gt, lt, quot, followed by
        // the other names in case-insensitive order.
        if (dtdEditor.entityStandart.contains(name)) continue;
        insertStringInSortedList(sortedList, name);
      }
      sortedList.add(0, "quot");
      sortedList.add(0, "lt");
      sortedList.add(0, "gt");
      sortedList.add(0, "apos");
      sortedList.add(0, "amp");
      Vector<String> row;
      for (int index=0; index<sortedList.size(); index++){
        row = new Vector<String>();
        String entityName = sortedList.get(index);
        tempLen = 3 * entityName.length();
        if (tempLen > dtdEditor.MAX_ENTITY_SIZE) {
          dtdEditor.MAX_ENTITY_SIZE = tempLen;
        }
        // The value column only grows past its starting width of maxX - MAX_ENTITY_SIZE - 9 when a
        // replacement text is wider at three pixels per character.
        int entityDescLen = 3 * dtdEditor.dtd.getReplacementText(entityName).length();
        if (entityDescLen > MAX_ENTITY_DESC_SIZE) {
          MAX_ENTITY_DESC_SIZE = entityDescLen;
        }
        row.add(entityName);
        row.add(dtdEditor.dtd.getReplacementText(entityName));
        content.add(row);
        
        // Only user-defined entity names are added to the dialog's entitiesList.
        if (dtdEditor.entityStandart.contains(entityName) == false) {
          dtdEditor.entitiesList.add(entityName);
        }
      }
    }
    else {

      // DEFAULT PRE-DEFINED ENTITIES
      Vector < String > defaultEntity0 = new Vector < String > ();
      defaultEntity0.add("amp");
      defaultEntity0.add("&");
      content.add(defaultEntity0);

      Vector < String > defaultEntity1 = new Vector < String > ();
      defaultEntity1.add("apos");
      defaultEntity1.add("'");
      content.add(defaultEntity1);

      Vector < String > defaultEntity2 = new Vector < String > ();
      defaultEntity2.add("gt");
      defaultEntity2.add(">");
      content.add(defaultEntity2);

      Vector < String > defaultEntity3 = new Vector < String > ();
      defaultEntity3.add("lt");
      defaultEntity3.add("<");
      content.add(defaultEntity3);

      Vector < String > defaultEntity4 = new Vector < String > ();
      defaultEntity4.add("quot");
      defaultEntity4.add("\"");
      content.add(defaultEntity4);
    }

    tempTT = null;
    DTDEditorElementTable tempTET = null;
    tempTET = new DTDEditorElementTable(dtdEditor,new DTDEditorTableModel(content, titles, dtdEditor, 3), dtdEditor);

    if (tempTET == null) tempT = tempTT;
    else tempT = tempTET;

    // disable column reordering
    tempT.getTableHeader().setReorderingAllowed(false);
    tempT.getColumnModel().getColumn(0).setMinWidth(dtdEditor.MAX_ENTITY_SIZE);
    tempT.getColumnModel().getColumn(1).setMinWidth(MAX_ENTITY_DESC_SIZE);

    // compute all the necessary stuff to set the right size and behaviour of the table's cells
    tempT.sizeColumnsToFit(3);
    // set scrollable
    tempT.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    return tempT;
  }

  private static JTable initPITable(DTDEditorMainDialog dtdEditor) {
    final String[] titles = {
      "Instruction Name", "Instruction Value"
    };

    Vector < Vector < String >> content = new Vector < Vector < String >> (); // -> rows
    int MAX_PI_DESC_SIZE = dtdEditor.maxX - dtdEditor.MAX_PI_SIZE - 9;
    int tempLen;
    // Processing Instructions from the DTD

    if (dtdEditor.dtdMode == 1) {
      LinkedList<String> sortedList = new LinkedList<String>();
      Enumeration piNames = dtdEditor.dtd.getPINames();
      while (piNames.hasMoreElements()) insertStringInSortedList(sortedList, (String) piNames.nextElement());
      Vector<String> row;
      for (int index=0; index<sortedList.size(); index++){
        String PIName = sortedList.get(index);
        tempLen = 3 * PIName.length();
        if (tempLen > dtdEditor.MAX_PI_SIZE) {
          dtdEditor.MAX_PI_SIZE = tempLen;
        }
        LinkedList allValues = dtdEditor.dtd.getPIValues(PIName);
        for (int j=0; j<allValues.size(); j++){
          row = new Vector<String>();
          row.add(PIName);
          row.add((String)allValues.get(j));
          int PIDescLen = 3 * ((String) allValues.get(j)).length();
          if (PIDescLen > MAX_PI_DESC_SIZE) {
            MAX_PI_DESC_SIZE = PIDescLen;
          }
          content.add(row);
        }
      }
    }

    // The processing-instruction table is a plain JTable with no custom cell editor set here,
    // unlike the other tabs.
    JTable tempT = new JTable(new UnifiedTableModel(content, titles));

    // disable column reordering
    tempT.getTableHeader().setReorderingAllowed(false);
    tempT.getColumnModel().getColumn(0).setMinWidth(dtdEditor.MAX_PI_SIZE);
    tempT.getColumnModel().getColumn(1).setMinWidth(MAX_PI_DESC_SIZE);
    // compute all the necessary stuff to set the right size and behaviour of the table's cells
    tempT.sizeColumnsToFit(3);
    // set scrollable
    tempT.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    return tempT;
  }

  /**
   * Insertion by case-insensitive comparison: the string goes before the first entry that is
   * strictly greater, so equal entries stay in arrival order. For example, inserting "banana" into
   * [apple, Cherry] goes to index 1. Each insert scans the list from the start.
   */
  static void insertStringInSortedList(LinkedList<String> sortedList, String string){
    for (int i=0; i<sortedList.size(); i++){
      if (string.toLowerCase().compareTo(sortedList.get(i).toLowerCase()) < 0){
        sortedList.add(i, string);
        return;
      }
    }
    sortedList.add(string);
  }

  /**
   * With usageMode 1, the element's attributes are read from the DTD and each is cloned into a new
   * vector, so the dialog holds clones rather than the DTD's own Attribute objects. Any other mode
   * reads the vector already stored in elementsHashtable. An empty name in mode 1 gives an empty
   * vector.
   */
  public static Vector<Attribute> loadAttrData(String newElement,
      DTDEditorHelpDialog dtdEditor, int usageMode) 
          throws Exception {
    Vector<Attribute> clonedVector = new Vector<Attribute> ();
    Vector<Attribute> attrs = null;
    
    if (usageMode == 1){
      if (newElement.length() > 0){
        boolean found = false;
        // Attributes are fetched only when the name matches an entry in getAllTags; otherwise
        // attrs stays null and no attributes are copied.
        LinkedList allTagsStored = dtdEditor.dtd.getAllTags();
        Iterator iter = allTagsStored.iterator();
        while (iter.hasNext()){
          if (iter.next() == newElement) {
            found = true;
            break;
          }
        }
        try {
          if (found) attrs = dtdEditor.dtd.getAttributes(newElement);
        } catch (Exception e) {
          throw new Exception(e);
        }
        if (attrs != null){
          for (int i = 0; i < attrs.size(); i++){
            clonedVector.add((Attribute)attrs.get(i).clone());
          }
        }
      }
    } else {
      clonedVector = dtdEditor.elementsHashtable.get(newElement);
    }
    
    // Grows the dialog's MAX_ATTR_SIZE to three pixels per character of the longest attribute
    // name, which sets the attribute tab's name column width.
    for (int i = 0; i < clonedVector.size(); i++){
      String currentAttr = clonedVector.get(i).getName();
      int tempLen = 3 * (currentAttr).length();
      if (tempLen > dtdEditor.MAX_ATTR_SIZE) {
        dtdEditor.MAX_ATTR_SIZE = tempLen;
      }
    }
    // Load the data from clonedVector to the elements Hashtable

    dtdEditor.setElement(newElement,clonedVector);
    
    // When there are no attributes, one blank Attribute is appended so the returned vector gives
    // the table a row to edit.
    if (clonedVector.isEmpty()) {
      Attribute attribute = new Attribute();
      clonedVector.add(attribute);
    }
    return clonedVector;
  }

  /**
   * Spaces out a content model for display: after ?, * or +, and on both sides of | and ,. For
   * example, "(a|b)*,c?" becomes "(a | b)*  , c? ". The buffer size is only a starting capacity.
   */
  private static String formatDescription(String desc) {
    StringBuffer output = new StringBuffer(desc.length() + 100);
    for (int i = 0; i < desc.length(); i++) {
      char ch = desc.charAt(i);
      switch (ch) {
      case '?':
      case '*':
      case '+':
        output.append(ch).append(" ");
        break;
      case '|':
      case ',':
        output.append(" ").append(ch).append(" ");
        break;
      default:
        output.append(ch);
      }
    }
    return output.toString();
  }



  public static void clear(DTDEditorHelpDialog dtdEditor) {
    dtdEditor = null;
  }
}
