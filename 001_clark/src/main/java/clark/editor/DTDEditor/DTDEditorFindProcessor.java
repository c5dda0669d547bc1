/*
 * Runs text searches over the DTD editor's three tables and steps through the matches one at a
 * time. searchDTDItem rebuilds the result sets, resets both cursors to -1, switches to the
 * matching tab and sets up scroll state, then calls findNext when anything matched. findNext and
 * findPrevious move the cursors, select the row and scroll to it. In attribute mode the results
 * have two levels: a list of element names, plus, for each name, the attribute row indices that
 * matched. The element chooser's current selection decides which inner list is read. Scroll state
 * lives in fields of the dialog; initAutoScroll writes them and the static autoScroll reads them.
 */
package clark.editor.DTDEditor;

import clark.common.UnifiedTableModel;
import clark.dtd.Attribute;
import clark.validator.Validator;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * implements the find operations, following this logic:
 * i/ is there a need for a new search
 *   - or - the "next" button was pressed
 *  -  or - the "previous" button was pressed
 * ii/ search among different categories of items (elements, attributes,
 * entities), assure auto-scrolling for the found item
 */
public class DTDEditorFindProcessor
{
    /**
     * In element and entity mode this holds Integer row indices of matches. In attribute mode it
     * holds the names of elements with at least one matching attribute, in the order they were
     * searched.
     */
    private Vector findElementsResults;
    /**
     * Maps an element name to the indices, within that element's attribute Vector, of the
     * attributes that matched. Elements with no match have no key, so get returns null for them.
     */
    private Hashtable<String, Vector<Integer>> findAttributesResults;
    
    // pointers to keep track of the position in the result sets
    private int findResultPosition = 0;
    /**
     * findResultPosition indexes findElementsResults. findAttributesPosition indexes the inner
     * list of the element currently chosen. Both are -1 right after a search, meaning before the
     * first hit.
     */
    private int findAttributesPosition = 0;
    
    /**
     * Index 0 picks case handling: 0 ignores case, 1 respects it. Index 1 picks the kind of match:
     * 0 means substring, 2 means whole string. Both start at 0, so the default is a
     * case-insensitive substring search.
     */
    int[] optionSearch = new int[2];
    
    /*
     * "ELEMENTS" - in the First Tab
     * "ATTRIBUTES" - in the Second Tab
     * "ENTITIES" - in the Third Tab
     */
    int findMode = 0;
    
    /*
     * for elements:
     *  - ELEMENTS      -  findColumn == 0
     *  - CONTENT MODEL -  findColumn == 1
     *
     * for attributes:
     *  - ATTRIBUTES    -  findColumn == 0
     *  - TYPE          -  findColumn == 1
     *  - DEFAULT       -  findColumn == 2
     *
     * for entities:
     *  - ENTITIES      -  findColumn == 0
     *  - ENTITY VALUE  -  findColumn == 1
     */
    int findColumn = 0;
    
    /**
     * No setup is needed; the result sets are created on the first search.
     */
    public DTDEditorFindProcessor ()
    {}
    
    public void searchDTDItem(int mode, int column, String findString,
             DTDEditorMainDialog dtdEditor)
    {
        int results = 0;
        
        // init the search results storing structure.
        // will store the positions of the found results in a Vector
        // or a Hashtable (in the case of attributes)
        findAttributesResults = new Hashtable<String, Vector<Integer>> ();
        findElementsResults = new Vector ();
        
        findMode = mode;
        findColumn = column;
        
        // The search text and each cell value both go through Validator.normalize before they are
        // compared.
        String findStr = Validator.normalize(findString);
        
        /* Find mode 1 : find among DTD elements.
         */
        if (findMode == DTDEditorHelpDialog.ELEMENTS){
            int rowNumber = 0;
            UnifiedTableModel tableModel = (UnifiedTableModel)dtdEditor.allTagsTable.getModel();
            rowNumber = tableModel.getRowCount();
            
            for (int i=0; i<rowNumber; i++)
            {
                // The table's getValueAt is cast to String, so every cell in the searched column
                // must hold a String.
                String currentVal = Validator.normalize((String)dtdEditor.allTagsTable.getValueAt(i, findColumn));
                
                if (equalStrings(findStr, currentVal))       
                    findElementsResults.add(new Integer(i));
            }
            
            results = findElementsResults.size();
        }
        
        /* Find mode 2 : find among attributes for all DTD elements.
         */
        if (findMode == DTDEditorHelpDialog.ATTRIBUTES)
        {
            // Elements are visited in the order getElementsList returns them, and that is the
            // order findNext steps through.
            LinkedList elementsList = dtdEditor.getElementsList();
            
            for (int i=0; i<elementsList.size(); i++)
            {
                String elementName = (String)elementsList.get(i);
                
                Vector attributesDeclared = (Vector)dtdEditor.elementsHashtable.get(elementName);
                @SuppressWarnings("unchecked")
                Vector<Integer> attributesFindPos = new Vector ();
                
                // search within the current element for a DTDAttribute
                for (int j=0; j<attributesDeclared.size(); j++) {
                    Attribute currentRow = (Attribute)attributesDeclared.get(j);
                    
                    String str;
                    switch (findColumn)
                    {
                        case 0:
                            str = currentRow.getName();
                            break;
                        case 1:
                            str = currentRow.getTypeText();
                            break;
                        case 2:
                            str = currentRow.getDefault();
                            break;

                        default:
                            str = new String();
                   }
                    
                   String currentVal = Validator.normalize(str);
                   if (equalStrings(findStr, currentVal)) {
                       // The same Vector is stored before it is filled. This means the map entry
                       // sees every later add, and an element is only stored once it has at least
                       // one match.
                       findAttributesResults.put(elementName, attributesFindPos);
                       attributesFindPos.add(new Integer(j));
                   }
                }
                
                if (attributesFindPos.size() != 0)
                {
                    findElementsResults.add(elementName);
                    // results counts attribute matches, not elements. For example, two elements
                    // with three and one matching attributes give 4 results but two entries.
                    results += attributesFindPos.size();
                }
            }
        }
        
        /* Find mode 3 : find among DTD entities.
         */
        if (findMode == DTDEditorHelpDialog.ENTITIES){
            int rowNumber = 0;
            UnifiedTableModel tableModel = (UnifiedTableModel)dtdEditor.allEntitiesTable.getModel();
            rowNumber = tableModel.getRowCount();
            
            for (int i=0; i<rowNumber; i++)
            {
                String currentVal = Validator.normalize((String)dtdEditor.allEntitiesTable.getValueAt(i, findColumn)); 
                
                if (equalStrings(findStr, currentVal)) {
                    findElementsResults.add(new Integer(i));
                }
            }
            
            results = findElementsResults.size();
        }
        
        // -1 puts the cursors before the first hit, so the first findNext moves them to index 0.
        findResultPosition = -1;
        findAttributesPosition = -1;
        
        // choose the appropriate find tab and init the auto-scrolling
        // structures
        dtdEditor.tabs.setSelectedIndex(findMode - 1);
        // The row count and scroll step are computed here, once per search. They are not
        // recomputed when the element chooser later shows another element.
        initAutoScroll(dtdEditor);
        
        if (findElementsResults.size() != 0 && findMode == DTDEditorHelpDialog.ATTRIBUTES) {
            String key = (String)findElementsResults.get(0);
            // The chooser is switched to the first matching element because
            // hasNextConnectedToElementItem and findNext read its selection to find the inner
            // result list.
            dtdEditor.elementChooserForAttributes.setSelectedItem(key);
        }
       
        if (findElementsResults.size() != 0) {
            dtdEditor.nextButton.setEnabled(true);
            dtdEditor.previousButton.setEnabled(true);  
            
            JOptionPane.showMessageDialog(dtdEditor, "There are " + results + " found results.", "Message",
                    JOptionPane.INFORMATION_MESSAGE);
                    
            findNext(dtdEditor);
        } 
        else {
            JOptionPane.showMessageDialog(dtdEditor, "There are no found results", "Message",
                    JOptionPane.INFORMATION_MESSAGE);
            dtdEditor.nextButton.setEnabled(false);
            dtdEditor.previousButton.setEnabled(false);
        }
    }
    
   /**
    * In attribute mode this first tries to advance within the current element's matches, then
    * moves on to the next element's first match. In the other modes it just advances the single
    * cursor.
    */
   public void findNext(DTDEditorMainDialog dtdEditor) {
       if(findElementsResults.size() == 0) {
            JOptionPane.showMessageDialog(dtdEditor, "There are no found results", "Message",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
       }
       
       int pos = 0;
       
       if (findMode == DTDEditorHelpDialog.ATTRIBUTES) {
           if (hasNextConnectedToElementItem(dtdEditor)) {
               findAttributesPosition++;
               
               String element = (String)dtdEditor.elementChooserForAttributes.getSelectedItem();
               // The inner list is found by the chooser's current selection, so the chooser must
               // still show an element that has matches.
               pos = ((Vector<Integer>)findAttributesResults.get(element)).get(findAttributesPosition).intValue();
               
               // move the pointer on the found attributes result
               dtdEditor.allAttributesForElementTable.clearSelection();
               dtdEditor.allAttributesForElementTable.getSelectionModel().addSelectionInterval(pos, pos);
               autoScroll(pos, dtdEditor);
           }
           else if (hasNextElementItem(dtdEditor)) {
               findResultPosition++;
               String element = (String)findElementsResults.get(findResultPosition);
               // When moving to a new element, the search starts again at that element's first
               // match.
               findAttributesPosition = 0;
               Vector<Integer> positions = (Vector<Integer>)findAttributesResults.get(element);
               pos = positions.get(findAttributesPosition).intValue();
               
               // switch to display the needed element items
               dtdEditor.elementChooserForAttributes.setSelectedItem(findElementsResults.get(findResultPosition));
               
               // move the pointer on the found attributes result
               dtdEditor.allAttributesForElementTable.clearSelection();
               dtdEditor.allAttributesForElementTable.getSelectionModel().addSelectionInterval(pos, pos);
               autoScroll(pos, dtdEditor);
           }
           else {
               JOptionPane.showMessageDialog(dtdEditor, "There are no more results!", "Message", 
                       JOptionPane.INFORMATION_MESSAGE);
           }
       }
       else {
           if (hasNextElementItem(dtdEditor))
           {
               findResultPosition++;
               // In element and entity mode each entry is a boxed row index.
               pos = ((Integer)findElementsResults.get(findResultPosition)).intValue();

               if (findMode == DTDEditorHelpDialog.ELEMENTS)
               {
                   // move the pointer on the found element result
                   dtdEditor.allTagsTable.clearSelection();
                   dtdEditor.allTagsTable.getSelectionModel().addSelectionInterval(pos, pos);
                   autoScroll(pos, dtdEditor);
                   autoScroll(pos, dtdEditor);
               }
               else if (findMode == DTDEditorHelpDialog.ENTITIES) {
                   // move the pointer on the found entity result
                   dtdEditor.allEntitiesTable.clearSelection();
                   dtdEditor.allEntitiesTable.getSelectionModel().addSelectionInterval(pos, pos);
                   autoScroll(pos, dtdEditor);
               }
           }
           else
               JOptionPane.showMessageDialog(dtdEditor, "There are no more results!", "Message", 
                       JOptionPane.INFORMATION_MESSAGE);
       }
   }
    
    /**
     * This mirrors findNext. In attribute mode it steps back within the current element first,
     * then jumps to the last match of the previous element.
     */
    public void findPrevious(DTDEditorMainDialog dtdEditor)
   {
       if(findElementsResults.size() == 0)
       {
            JOptionPane.showMessageDialog(dtdEditor, "There are no found results", "Message",
            JOptionPane.INFORMATION_MESSAGE);
           return;
       }
       
       int pos = 0;
       
       if (findMode == DTDEditorHelpDialog.ATTRIBUTES) {
           if (hasPreviousConnectedToElementItem(dtdEditor)) {
               findAttributesPosition--;
               
               String element = (String)dtdEditor.elementChooserForAttributes.getSelectedItem();
               pos = ((Vector<Integer>) findAttributesResults.get(element)).get(findAttributesPosition).intValue();
               
               // move the pointer on the found attributes result
               dtdEditor.allAttributesForElementTable.clearSelection();
               dtdEditor.allAttributesForElementTable.getSelectionModel().addSelectionInterval(pos, pos);
               autoScroll(pos, dtdEditor);
           }
           else if (hasPreviousElementItem(dtdEditor)) {
               findResultPosition--;
               String key = (String)findElementsResults.get(findResultPosition);
               // The inner cursor lands on the last match of the previous element. For example,
               // with matches at [2, 5], the cursor becomes 1 and row 5 is selected.
               findAttributesPosition = ((Vector<Integer>)findAttributesResults.get(key)).size() - 1;
               pos = ((Vector<Integer>)findAttributesResults.get(key)).get(findAttributesPosition).intValue();
               
               // switch to display the previous element in the needed element items
               dtdEditor.elementChooserForAttributes.setSelectedItem(findElementsResults.get(findResultPosition));
               
               // move the pointer on the last attribute of the previous element
               dtdEditor.allAttributesForElementTable.clearSelection();
               dtdEditor.allAttributesForElementTable.getSelectionModel().addSelectionInterval(pos, pos);
               autoScroll(pos, dtdEditor);
           }
           else {
               JOptionPane.showMessageDialog(dtdEditor, "There are no more results!", "Message", 
                       JOptionPane.INFORMATION_MESSAGE);
           }
       }
       else {
           if (hasPreviousElementItem(dtdEditor))
           {
               findResultPosition--;
               pos = ((Integer)findElementsResults.get(findResultPosition)).intValue();

               if (findMode == DTDEditorHelpDialog.ELEMENTS)
               {
                   // move the pointer on the found element result
                   dtdEditor.allTagsTable.clearSelection();
                   dtdEditor.allTagsTable.getSelectionModel().addSelectionInterval(pos, pos);
                   autoScroll(pos, dtdEditor);
               }
               else if (findMode == DTDEditorHelpDialog.ENTITIES)
               {
                   // move the pointer on the found entity result
                   dtdEditor.allEntitiesTable.clearSelection();
                   dtdEditor.allEntitiesTable.getSelectionModel().addSelectionInterval(pos, pos);
                   autoScroll(pos, dtdEditor);
               }
           }
            else
               JOptionPane.showMessageDialog(dtdEditor, "There are no more results!", "Message", 
                       JOptionPane.INFORMATION_MESSAGE);
       }
   }	
    
   private boolean hasNextElementItem(DTDEditorMainDialog dtdEditor) {
       // This is true until the cursor is on the last entry. Starting from -1, it is true for any
       // non-empty result.
       if (findResultPosition < findElementsResults.size() - 1)
           return true;
       
       return false;
   }
   
   private boolean hasPreviousElementItem(DTDEditorMainDialog dtdEditor) {
       // Index 0 has nothing before it, and -1 means nothing has been shown yet.
       if ((findResultPosition == 0) || (findResultPosition == -1)) {
           return false;
       }
       
       return true;
   }
   
   private boolean hasNextConnectedToElementItem(DTDEditorMainDialog dtdEditor)
   {
       // get the current element for which it is displaying DTDAttributes
       // and check if there are any find results for the current element
       String element = (String)dtdEditor.elementChooserForAttributes.getSelectedItem();
       Vector<Integer> positions = findAttributesResults.get(element);
       // This is true while the current element has more matches after the inner cursor. For an
       // element with matches [1, 4], it is true at -1 and at 0, and false at 1.
       if (positions != null && findAttributesPosition < positions.size() - 1)
       {
           // incrementing the findResultPosition pointer, when reaching the last
           // attribute in the find results set for the first matched element
           if (positions.size() - 1 - findAttributesPosition == 1 && findResultPosition == -1)
               findResultPosition++;
           
           return true;
       }
       
       return false;
   }
   
   private boolean hasPreviousConnectedToElementItem(DTDEditorMainDialog dtdEditor)
   {
       // check if there is a previous find result for the current element
       String element = (String)dtdEditor.elementChooserForAttributes.getSelectedItem();
       // There is nothing earlier at inner position 0 or -1, or when the shown element has no
       // matches.
       if ((findAttributesPosition == 0) || (findAttributesPosition == -1) || findAttributesResults.get(element) == null)
           return false;
       
       return true;
   }
  
   private boolean equalStrings(String testString, String matchString) {
       // With the default {0, 0}, "id" matches "ID" and "pid". With {1, 0} it matches "pid" but
       // not "ID". With {1, 2} only "id" matches. An empty search text never matches in substring
       // mode. Option pairs other than these four never match anything.
       if (optionSearch[0] == 0 && optionSearch[1] == 0 && 
               !testString.equals("") && matchString.toLowerCase().
               indexOf(testString.toLowerCase()) != -1) {
           return true;
       }
       else if (optionSearch[0] == 1 && optionSearch[1] == 0 && 
               !testString.equals("") && matchString.indexOf(testString) != -1) {
           return true;
       }
       else if (optionSearch[0] == 1 && optionSearch[1] == 2 &&
               testString.equals(matchString)) {
           return true;
       }
       else if (optionSearch[0] == 0 && optionSearch[1] == 2 && 
          matchString.toLowerCase().equals(testString.toLowerCase())) {
           return true;
       }
       
       return false;
   }
   
    public void initAutoScroll(DTDEditorMainDialog dtdEditor)
	{
        JTable currentTable;
        JScrollPane currentScrollPane;
        
		// Each mode is mapped to its table and scroll pane. Any other mode gets a new empty table,
		// whose zero rows trigger the early return below.
		switch(findMode - 1)
        {
            case 0:
                currentTable = dtdEditor.allTagsTable;
                currentScrollPane = dtdEditor.elements;
                break;
            
            case 1:
                currentTable = dtdEditor.allAttributesForElementTable;
                currentScrollPane = dtdEditor.elChooseScroller;
                break;
            
            case 2:
                currentTable = dtdEditor.allEntitiesTable;
                currentScrollPane = dtdEditor.entities;
                break;
                
            default:
                currentTable = new JTable();
                currentScrollPane = new JScrollPane();
        }
        
		dtdEditor.currentTableRowCount = currentTable.getRowCount();
		dtdEditor.currentScrollBar = currentScrollPane.getVerticalScrollBar();
		
		// With no rows, scrollingConstant keeps its previous value, and no division by zero is
		// done.
		if (dtdEditor.currentTableRowCount == 0)
		{
            return;
        }
		
		// Integer division gives scrollbar units per row. For example, a maximum of 2000 over 40
		// rows gives 50.
		dtdEditor.scrollingConstant = dtdEditor.currentScrollBar.getMaximum()/ dtdEditor.currentTableRowCount;
	}
    
    /**
     * This relies on initAutoScroll having set the dialog's scroll bar and step. With a step of
     * 50, row 7 scrolls to 350.
     */
    public static void autoScroll(int pos, DTDEditorMainDialog dtdEditor)
	{
		int newValue = dtdEditor.scrollingConstant * pos;
		dtdEditor.currentScrollBar.setValue(newValue);
	}    
}
