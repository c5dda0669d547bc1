/*
 * Runs a Swing dialog for editing a DTD's elements, attributes and entities in three tabbed
 * tables, and adds a hidden search bar, copy and paste, import of a second DTD, and saving. The
 * constructor lets DTDEditorInitialize.showEdit lay out the editor, then builds the search panels.
 * Commands arrive as action command strings in one actionPerformed handler, while the two check
 * boxes go through itemStateChanged into the find processor's optionSearch slots. Import checks
 * for name clashes, then either merges through discardNew or hands this dialog to
 * ImportDTDConflictDialog; overwtiteOld and renameNew are the other two merge strategies. All of
 * these share inherited state: the three tables, entitiesList, entityStandart, elementsHashtable,
 * selectedRow and the copy buffer.
 */
package clark.editor.DTDEditor;

import clark.choosers.DTDChooser;
import clark.common.ClarkDialog;
import clark.common.UnifiedTableModel;
import clark.dtd.Attribute;
import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.memory.Memory;
import clark.validator.Validator;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The edit DTD dialog.
 */
public class DTDEditorMainDialog extends DTDEditorHelpDialog implements ActionListener, ItemListener {
	boolean [] conflictSolution = new boolean[3];
	/**
	 * Name of the DTD picked by the last Import DTD command. The Save handler declares a local of
	 * the same name that shadows this field.
	 */
	String newDTDName;
	
	/**
	 * These indices address both radio arrays. In findNodeType, NAME holds "Elements", TYPE holds
	 * "Attributes" and VALUE holds "Entities". In findNodeProperty they hold the first, second and
	 * third property buttons.
	 */
	public static final int NAME = 0;
	public static final int TYPE = 1;
	public static final int VALUE = 2;
	private JRadioButton [] findNodeType = new JRadioButton[3];
	private JRadioButton [] findNodeProperty = new JRadioButton[3];
	/**
	 * Slot 0 is "Case Sensitive" and slot 1 is "Whole word". itemStateChanged mirrors their state
	 * into findManager.optionSearch at the same indices.
	 */
	private JCheckBox [] optionSearchButtons = new JCheckBox[2];
	
	private ClarkTextField nameText;
	/**
	 * Set to false by a completed Find and back to true by any change of node type or property.
	 */
	public boolean isQueryChanged = true;
  
  /**
   * Both navigation buttons start disabled. Find enables them, and a "change" command from a
   * property button disables them again.
   */
  JButton nextButton;
  JButton previousButton;

	private JButton okButton;

	/**
	 * These are the values itemStateChanged stores in optionSearch[0] and optionSearch[1] when the
	 * matching box is ticked; 0 means the option is off.
	 */
	public static final int CASE_SENSITIVE = 1;
	public static final int WHOLE_WORD = 2;
	public static final int DISCARD = 0;
	public static final int OVERWRITE = 1;
	public static final int RENAME = 2;

	/**
	 * Created in the constructor before setVesualizationComponents runs, because that method
	 * writes into its optionSearch array.
	 */
	private DTDEditorFindProcessor findManager;
 	Attribute currentAttribute;


	JPanel findNodeTypePanel;
  JPanel findNodePropertyPanel;
  JPanel optionSearchPanel;
  JPanel navigationButtonPanel;
  JPanel searchTextFieldPanel;
  boolean ifConflictOnImport=false;
  
	/**
	 * Sets up the superclass state, then lets DTDEditorInitialize.showEdit build the editor using
	 * the shared GridBag constraints c. If showEdit throws, an error box is shown and the
	 * constructor returns before it wires the close handler, the find processor or the search
	 * panel.
	 */
	public DTDEditorMainDialog(
		DTD workDTD,
		int dtdMode_,
		String dtdName) {
		super(workDTD, dtdMode_, dtdName);
		try {
		  DTDEditorInitialize.showEdit(this,c);
		}
		catch(Exception e) {
      JOptionPane.showMessageDialog(
        this,
        "Error during initialization!",
        "Error",
        JOptionPane.ERROR_MESSAGE);
      return;
    }
		// Closing the window is sent through the "Cancel" command, so clearAll and dispose run
		// exactly as they do for the Cancel button.
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					actionPerformed(
						new ActionEvent(e.getWindow(), -1, "Cancel"));
				}
			});
		// This must come before setVesualizationComponents, which resets findManager.optionSearch.
		findManager = new DTDEditorFindProcessor();
    setVesualizationComponents();

	}

	/**
	 * Initialize components used for visualization.
	 */
	private void setVesualizationComponents() {
    
    // Initialization of panels
		findNodeTypePanel = new JPanel();
    // Builds the five search panels, places them in grid rows 2 and 3 under the editor, and hides
    // each one until the Search toggle shows them. The method ends with pack, centring and
    // setVisible, so the dialog appears only once everything is added.
    findNodeTypePanel.setBorder(BorderFactory.createEtchedBorder());
    findNodePropertyPanel = new JPanel();
    findNodePropertyPanel.setBorder(BorderFactory.createEtchedBorder());
    optionSearchPanel= new JPanel();
    optionSearchPanel.setBorder(BorderFactory.createEtchedBorder());
    searchTextFieldPanel= new JPanel();
    searchTextFieldPanel.setBorder(BorderFactory.createEtchedBorder());
    searchTextFieldPanel.setLayout(new BoxLayout(searchTextFieldPanel,BoxLayout.X_AXIS));
    navigationButtonPanel = new JPanel();
    navigationButtonPanel.setLayout(new BoxLayout(navigationButtonPanel,BoxLayout.X_AXIS));
    
    //Applying layout
    findNodeTypePanel.setLayout (new BoxLayout(findNodeTypePanel,BoxLayout.Y_AXIS));
    findNodePropertyPanel.setLayout (new BoxLayout(findNodePropertyPanel,BoxLayout.Y_AXIS));
    optionSearchPanel.setLayout(new BoxLayout(optionSearchPanel,BoxLayout.Y_AXIS));
    
    
    // Finding panel with all related components in it.
  	c.weightx = 0.0;
  	// The constraint object c is shared with the initializer and changed between add calls.
  	// GridBagLayout copies constraints when a component is added, so each block can reset the
  	// fields it needs. This block makes the text field and Find button span columns 0 to 2 of row
  	// 2.
  	c.weighty = 0.0;
  	c.gridx = 0;
  	c.gridy = 2;
  	c.gridwidth = 3;
  	c.fill = GridBagConstraints.EAST;
  	
  	// Text field
		nameText = new ClarkTextField(40);
		
		// Button Find PAnel
		okButton = new JButton("Find");
		okButton.addActionListener(this);
		
		// Adding all
		searchTextFieldPanel.add(nameText);
		searchTextFieldPanel.add(okButton);
		searchTextFieldPanel.setVisible(false);
    
		// Visualisation
  	getContentPane().add(searchTextFieldPanel,c);
    
    // Navigation buttons with all related components in it
    c.gridx = 3;
  	// The navigation buttons take column 3 of the same row, to the right of the text field.
  	c.gridy = 2;
  	c.gridwidth = 1;
  	c.fill = GridBagConstraints.BOTH;
    JLabel empty = new JLabel("    ");
		navigationButtonPanel.add(empty);
    
    previousButton = new JButton("<<");
		// The action commands "Previous" and "Next" replace the "<<" and ">>" labels, so
		// actionPerformed matches on those words.
		previousButton.setActionCommand("Previous");
		previousButton.addActionListener(this);
		previousButton.setEnabled(false);
		navigationButtonPanel.add(previousButton,c);
		
		nextButton= new JButton(">>");
		nextButton.setActionCommand("Next");
		nextButton.addActionListener(this);
		nextButton.setEnabled(false);
		navigationButtonPanel.add(nextButton,c);
		
    navigationButtonPanel.setVisible(false);
  	getContentPane().add(navigationButtonPanel,c);
  	
  	// Search Type panel with components in it
  	c.gridx = 0;
  	// Row 3 holds the type panel in column 0, the property panel in column 1 and the options panel
  	// in column 2. The options block leaves gridy unchanged, so it inherits the 3 set here.
  	c.gridy = 3;
  	c.gridwidth = 1;
  	c.fill = GridBagConstraints.BOTH;
  	ButtonGroup findNodeTypeGroup = new ButtonGroup();
  	// The type buttons have no explicit action command, so Swing reports their label text.
  	// actionPerformed matches on "Elements", "Attributes" and "Entities".
  	findNodeType[NAME]= new JRadioButton("Elements",true);
  	findNodeType[NAME].addActionListener(this);
  	findNodeTypeGroup.add(findNodeType[NAME]);
	findNodeTypePanel.add(findNodeType[NAME]);
	
  	findNodeType[TYPE]= new JRadioButton("Attributes",false);
  	findNodeType[TYPE].addActionListener(this);
  	findNodeTypeGroup.add(findNodeType[TYPE]);
	findNodeTypePanel.add(findNodeType[TYPE]);
	
	findNodeType[VALUE]= new JRadioButton("Entities",false);
  	findNodeType[VALUE].addActionListener(this);
  	findNodeTypeGroup.add(findNodeType[VALUE]);
	findNodeTypePanel.add(findNodeType[VALUE]);
  	findNodeTypePanel.setVisible(false);
	getContentPane().add(findNodeTypePanel,c);
  	
  	// Search Property panel with components in it
  	c.gridx = 1;
  	c.gridy = 3;
  	c.gridwidth = 1;
  	c.fill = GridBagConstraints.BOTH;
  	
  	ButtonGroup findNodePropertyGroup = new ButtonGroup();
  	
  	// Every property button sends "change". The node-type handlers in actionPerformed later
  	// relabel the TYPE and VALUE buttons to fit the chosen kind of item.
  	findNodeProperty[NAME] = new JRadioButton("Name",true);
  	findNodeProperty[NAME].addActionListener(this);
  	findNodePropertyGroup.add(findNodeProperty[NAME]);
  	findNodePropertyPanel.add(findNodeProperty[NAME]);
  	findNodeProperty[NAME].setActionCommand("change");
  	
  	findNodeProperty[TYPE] = new JRadioButton("Description",false);
  	findNodeProperty[TYPE].addActionListener(this);
  	findNodePropertyGroup.add(findNodeProperty[TYPE]);
  	findNodePropertyPanel.add(findNodeProperty[TYPE]);
  	findNodeProperty[TYPE].setActionCommand("change");
  	
  	findNodeProperty[VALUE] = new JRadioButton("Default Value",false);
  	findNodeProperty[VALUE].addActionListener(this);
  	findNodePropertyGroup.add(findNodeProperty[VALUE]);
  	findNodePropertyPanel.add(findNodeProperty[VALUE]);
  	// "Default Value" applies only to attributes. It starts disabled because "Elements" is the
  	// initial selection, and the Attributes handler enables it.
  	findNodeProperty[VALUE].setEnabled(false);
  	findNodeProperty[VALUE].setActionCommand("change");
  	findNodePropertyPanel.setVisible(false);
  	getContentPane().add(findNodePropertyPanel, c);
  	
  	// Options search panel with its components in it.
  	c.gridx = 2;
  	c.gridwidth = 1;
  	c.fill = GridBagConstraints.BOTH;
  	// Adding Check boxes
  	optionSearchButtons[0]= new JCheckBox ("Case Sensitive", false);
  	// The check boxes have an item listener and no action listener, so their command strings never
  	// reach actionPerformed; itemStateChanged handles them.
  	optionSearchButtons[0].addItemListener(this);
  	optionSearchPanel.add(optionSearchButtons[0]);
  	optionSearchButtons[0].setActionCommand("case sensitive");
  	
  	
  	optionSearchButtons[1]= new JCheckBox ("Whole word", false);
  	optionSearchButtons[1].addItemListener(this);
  	optionSearchPanel.add(optionSearchButtons[1]);
  	optionSearchButtons[1].setActionCommand("whole word");
  	
   	// Both options start at 0 (off) to match the unticked boxes.
   	findManager.optionSearch[0]=0;
  	findManager.optionSearch[1] = 0;
  	optionSearchPanel.setVisible(false);
  	getContentPane().add(optionSearchPanel,c);
  	// Final 	
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
  
	/* This method is discarding all same styled entities, elements and attributes
	 * if some ofthe items which is about to be imported is set same as in the main DTD
	 * it will keep the name of ones that was first used.
	 */
	void discardNew(String newDTDName){
		 DTD newDTD = Memory.getMemory().getDTD(newDTDName);
		 LinkedList<String> elementsInSourceDTD = getElementsList();
		 // Copied into a LinkedList so that it can be walked with a ListIterator.
		 LinkedList<String> allNewTags = new LinkedList<String>(newDTD.getAllTags());
		 Vector<Attribute> storedAttributes=null;
		 String desc=null;
		 String element;
		  // Entities cheking 
		  Enumeration i = newDTD.getEntities();
		  // A fresh Vector is built for each entity because every insertRow call receives its own
		  // row.
		  while(i.hasMoreElements()) {
         Vector<String> entities = new Vector<String>();
         String entity =(String) i.nextElement();
         if(!entitiesList.contains(entity)) {
           if(!(entityStandart.contains(entity))) {
             entitiesList.add(entity);
             entities.add(entity);
             entities.add(newDTD.getReplacementText(entity));
             DTDEditorTableModel tableModel = (DTDEditorTableModel)(allEntitiesTable.getModel());
             // The new entity is already in entitiesList, so this index is the row after the
             // standard rows and all listed entities. For example, with 5 standard entities and 4
             // listed after the add, the row goes at index 8.
             tableModel.insertRow(entitiesList.size()+entityStandart.size()-1,entities);
           }
         }
       }
		 
		 
		 // Elements checking
		 ListIterator iter = allNewTags.listIterator();
		 // Elements already present are skipped entirely, so their description and attributes stay
		 // as they were.
		 while(iter.hasNext()){
		 	Vector<Attribute> clonedVector=new Vector<Attribute>();
		 	Vector<String> elements = new Vector<String>();
		 	element=(String)iter.next();
		 	if(!elementsInSourceDTD.contains(element)){
		 		elements.add(element);
          try {
          	desc=newDTD.getRegularExpression(element);
          }
          catch(Exception e0){
          	 		JOptionPane.showMessageDialog(
				 		this,
						"Error on getting regular expression description for "+element,
						"Error",
						JOptionPane.ERROR_MESSAGE);
					 	return;
          }
          elements.add(desc);
          ////Attributes adding
          elementChooserForAttributes.addItem(element);
          // The row index is elementsHashtable's size, read before setElement runs for this
          // element.
          DTDEditorTableModel tableModel = (DTDEditorTableModel)(allTagsTable.getModel());
          tableModel.insertRow(elementsHashtable.size(),elements);
          try{
            storedAttributes=newDTD.getAttributes(element);
          }
          catch(Exception e1){
            JOptionPane.showMessageDialog(
					 	 this,
						 "Error on loading attributes for "+element,
						 "Error",
						 JOptionPane.ERROR_MESSAGE);
					   return;
          }
          // A null attribute list becomes one blank Attribute, the row that stands for "no
          // attributes". The isEmpty check below covers an empty list in the same way.
          if(storedAttributes==null) {
            storedAttributes = new Vector<Attribute>();
            Attribute emptyAttribute= new Attribute();
            storedAttributes.add(emptyAttribute);
          }
          // Add all attributes in memory
          for(int idx=0;idx<storedAttributes.size();idx++) {
            clonedVector.add((Attribute)storedAttributes.get(idx).clone());
          }
          if(clonedVector.isEmpty()) {
            Attribute emptyAttribute= new Attribute();
            clonedVector.add(emptyAttribute);
          }
          setElement(element,clonedVector);
		 	}
		 }
	}
	
	/* This method will rewrite the items that exists in main DTD if they are found in new one
	 * that is chosen to be imported.
	 */
	void overwtiteOld(String newDTDName){
		 DTD newDTD = Memory.getMemory().getDTD(newDTDName);
		 LinkedList<String> elementsInSourceDTD = getElementsList();
		 LinkedList<String> allNewTags = new LinkedList<String>(newDTD.getAllTags());
		 Vector<Attribute> storedAttributes=null;
		 String desc=null;
		 String element;
		 // Populate entities first
		 DTDEditorTableModel tableModel = (DTDEditorTableModel)(allEntitiesTable.getModel());
		 // The entity model is fetched first; later the element loop reassigns the same variable
		 // to the element table's model.
		 Enumeration i = newDTD.getEntities();
		 int entityIndex;
		  while(i.hasMoreElements()) {
         Vector<String> entities = new Vector<String>();
         String entity =(String) i.nextElement();
         entityIndex = entitiesList.indexOf(entity);
         if(entityIndex==-1){
         	 if(!(entityStandart.contains(entity))) {
         	 	entitiesList.add(entity);
            entities.add(entity);
            entities.add(newDTD.getReplacementText(entity));
            tableModel.insertRow(entitiesList.size()+entityStandart.size()-1,entities);
         	}
         }// if this is not duplicated standart entity do just do overwrite them
         else { 
           // Standard entities are never replaced. For the others, only the value column of the
           // existing row changes, and the row stays where it is.
           if(!entityStandart.contains(entity)){
           	entitiesList.remove(entityIndex);
           	entitiesList.add(entity);
           	for(int j = 0; j < tableModel.getRowCount(); j++) {
           	  if(tableModel.getValueAt(j,0).equals(entity)) {
           	  	tableModel.setValueAt(newDTD.getReplacementText(entity),j,1);
           	  	break;
           	  }
           	}
         	}
       	 }
      }
      // Populate elements now
		 tableModel = (DTDEditorTableModel)(allTagsTable.getModel());
		 // For an element that already exists, index is its current table row. That row's
		 // description is overwritten in place, and no new row or combo entry is added.
		 ListIterator iter = allNewTags.listIterator();
		 while(iter.hasNext()){
		 	Vector<Attribute> clonedVector=new Vector<Attribute>();
		 	Vector<String> elements = new Vector<String>();
		 	element=(String)iter.next();
		 	boolean ifChange=false;
		 	int index=0;
		 	if(elementsInSourceDTD.contains(element)){
		 		index=tableModel.getRowIndexForElement(element);
		 		elementsHashtable.remove(new Integer(index));
		 		ifChange=true;
		 	}
		 	elements.add(element);
          try {
          	desc=newDTD.getRegularExpression(element);
          	if(ifChange){
          	  tableModel.setValueAt(desc,index,1);
          	}
          }
          catch(Exception e0){
          	 		JOptionPane.showMessageDialog(
				 		this,
						"Error on getting regular expression description for "+element,
						"Error",
						JOptionPane.ERROR_MESSAGE);
					 	return;
          }
          if(!ifChange){
          	elements.add(desc);
         	 	// Attributes load in vector able structure	
         		elementChooserForAttributes.addItem(element);
         		tableModel = (DTDEditorTableModel)(allTagsTable.getModel());
         		tableModel.insertRow(elementsHashtable.size(),elements);
         	}
         	// An element already stored under this name keeps its attributes, which are merged
         	// with the imported ones below.
         	if(elementsHashtable.containsKey(element)){
         		// When the element is already stored, clonedVector is the stored Vector itself, so
         		// the merge below edits it in place.
         		clonedVector=(Vector<Attribute>)elementsHashtable.get(element);
         	}
          try{
            storedAttributes=newDTD.getAttributes(element);
          }
          catch(Exception e1){
            JOptionPane.showMessageDialog(
					 	 this,
						 "Error on loading attributes for "+element,
						 "Error",
						 JOptionPane.ERROR_MESSAGE);
					   return;
          }
          if(storedAttributes==null) {
            storedAttributes = new Vector<Attribute>();
            Attribute emptyAttribute= new Attribute();
            storedAttributes.add(emptyAttribute);
          }
          // Overwrite all attributes in memory
          for(int idx=0;idx<storedAttributes.size();idx++) {
          	for(int j=0;j<clonedVector.size();j++){
          		if(((Attribute)clonedVector.get(j)).getName().equals(((Attribute)storedAttributes.get(idx)).getName())){
          			clonedVector.remove(j);
          		}
          	}
            clonedVector.add((Attribute)storedAttributes.get(idx).clone());
          }
          // The blank rows that stand for "no attributes" on either side go; one comes back below
          // if nothing is left.
          for(int j=clonedVector.size()-1;j>=0;j--){
          	// The loop walks backwards so that removing an entry does not shift indices still to
          	// be visited.
          	if(((Attribute)clonedVector.get(j)).getName().length()==0){
          		clonedVector.remove(j);
          	}
          }
          if(clonedVector.isEmpty()) {
            Attribute emptyAttribute= new Attribute();
            clonedVector.add(emptyAttribute);
          }
          setElement(element,clonedVector);
          // This local shadows the inherited MyTableM. After the loop, the attribute table shows
          // the merged attributes of the last imported element.
          AttributeEditorTableModel MyTableM =(AttributeEditorTableModel)(allAttributesForElementTable.getModel());
     			MyTableM.setData(clonedVector);
     						
		 }
	}
	
	/** This method will rename the item that is found to exists as a duplicate in the main DTD
	 *  and will also make sure that there is no conflict with already existing names in the 
	 *  main DTD.
	 */
	private String helpRename(LinkedList<String> sourceItems, String newItem){
			   int maxIndex=0;
			   String item_new=null;
			   String system=null;
			   boolean ifExists=false;
			   Iterator j = sourceItems.listIterator();
			   while(j.hasNext()) {
			   	  int i = 0;
			   	  String sourceEntity=(String)j.next();
			      // A stored name without "_S" never clashes with a newItem that has "_S", because
			      // none of the three branches covers that pairing.
			      if((sourceEntity.lastIndexOf("_S")!=-1)&&(newItem.lastIndexOf("_S")==-1)) {
					sourceEntity.trim();
					// The suffix is taken from the last '_' and includes it; "para_S2" gives
					// "_S2". If testSystemName throws, i stays 0 and does not raise maxIndex.
					system=sourceEntity.substring(sourceEntity.lastIndexOf('_'),sourceEntity.length());
					sourceEntity=sourceEntity.substring(0,sourceEntity.lastIndexOf('_'));
					if(sourceEntity.equals(newItem)){
						try{
							i=Validator.testSystemName(system);
						}
						catch(Exception ej){
						}
						if(i>maxIndex){
							maxIndex=i;
						}
						ifExists=true;
					}
				}
				else if((sourceEntity.lastIndexOf("_S")!=-1)&&(newItem.lastIndexOf("_S")!=-1)) {
					sourceEntity.trim();
					system=sourceEntity.substring(sourceEntity.lastIndexOf('_'),sourceEntity.length());
					sourceEntity=sourceEntity.substring(0,sourceEntity.lastIndexOf('_'));
					// newItem itself is cut back here. The shorter form is used for the rest of
					// the loop and for the name that is returned.
					newItem=newItem.substring(0,newItem.lastIndexOf('_'));
					if(sourceEntity.equals(newItem)){
						try{
							i=Validator.testSystemName(system);
						}
						catch(Exception ej){
						}
						if(i>maxIndex){
							maxIndex=i;
						}
						ifExists=true;
					}
				}
				else if((sourceEntity.lastIndexOf("_S")==-1)&&(newItem.lastIndexOf("_S")==-1)){
					if(sourceEntity.equals(newItem)) {
						system=null;
						ifExists=true;
					}
				}
			}		   
					// A maxIndex of 0 or -1 gives suffix _S1; any higher value n gives _S(n+1).
					if(ifExists){
					  StringBuffer newEntity_name =new StringBuffer();
					  if(maxIndex==-1||maxIndex==0){
					    newEntity_name=new StringBuffer(newItem);
						newEntity_name.append("_S"+1);
						item_new=newEntity_name.toString();
					}
					else{
						maxIndex=maxIndex+1;
						newEntity_name=new StringBuffer(newItem);
						newEntity_name.append("_S"+maxIndex);
						item_new=newEntity_name.toString();
					}
	      	      }
	      return item_new;
	}
	
	/** This method will rename the imported items that duplicate items already
	 * existing in the main DTD
	 */ 
	void renameNew(String newDTDName){
		 DTD newDTD = Memory.getMemory().getDTD(newDTDName);
		 LinkedList<String> allNewTags = new LinkedList<String>(newDTD.getAllTags());
		 Vector<Attribute> storedAttributes=null;
		 String desc=null;
		  // Entities cheking 
		  Enumeration i = newDTD.getEntities();
		  // The value is always read from the imported DTD under the entity's original name, even
		  // when the row shows a renamed entity.
		  while(i.hasMoreElements()) {
         String entity_new=null;
         Vector<String> entities = new Vector<String>();
         String entity =(String) i.nextElement();
         if(!(entityStandart.contains(entity))){
         	entity_new=helpRename(entitiesList, entity);
         }
         if(!(entityStandart.contains(entity))) {
            if(entity_new==null) {
             entitiesList.add(entity);
             entities.add(entity);
             entities.add(newDTD.getReplacementText(entity));
             }
             else {
             entitiesList.add(entity_new);
             entities.add(entity_new);
             entities.add(newDTD.getReplacementText(entity));
             }
             DTDEditorTableModel tableModel = (DTDEditorTableModel)(allEntitiesTable.getModel());
             tableModel.insertRow(entitiesList.size()+entityStandart.size()-1,entities);
        }
       }
		 
		 // Elements checking
		 DTDEditorTableModel tableModel = (DTDEditorTableModel)(allTagsTable.getModel());
		 // Maps each original element name to a pair: its final name and its unmodified regular
		 // expression.
		 Hashtable<String,Vector<String>> renamedElements = new Hashtable<String,Vector<String>>();
		 ListIterator iter = allNewTags.listIterator();
		 while(iter.hasNext()){
		     String element_new=null;
		 	 Vector<Attribute> clonedVector=new Vector<Attribute>();
		 	 Vector<String> elements = new Vector<String>();
			 String element=(String)iter.next();
			 // Find all changes
		     element_new=helpRename(getElementsList(), element);
          	 // Each element is checked against the current element list; null means no clash, so
          	 // the original name is kept.
          	 if(element_new==null){
          	    element_new=element;
          	 }
          	 // The empty description cell is a placeholder that the second pass finds and fills.
          	 elements.add(element_new);
          	 elements.add("");
			 elementChooserForAttributes.addItem(element_new);
          	  try {
          		desc=newDTD.getRegularExpression(element);
          	  }
          	  catch(Exception e0){
          	 		JOptionPane.showMessageDialog(
				 		this,
						"Error on getting regular expression description for "+element,
						"Error",
						JOptionPane.ERROR_MESSAGE);
					 	return;
          	   }
          	 // The original expression is stored so the second pass can rename its children.
          	 Vector<String> newValue = new Vector<String>();
          	 newValue.add(element_new);
          	 newValue.add(desc);
          	 renamedElements.put(element,newValue);
			 tableModel.insertRow(elementsHashtable.size(),elements);
             try{
                storedAttributes=newDTD.getAttributes(element);
             }
             catch(Exception e1){
              	JOptionPane.showMessageDialog(
					 	 this,
						 "Error on loading attributes for "+element,
						 "Error",
						 JOptionPane.ERROR_MESSAGE);
					   return;
             }
             if(storedAttributes==null) {
              storedAttributes = new Vector<Attribute>();
              Attribute emptyAttribute= new Attribute();
              storedAttributes.add(emptyAttribute);
             }
            // Now finaly start replacement
             for(int idx=0;idx<storedAttributes.size();idx++) {
               clonedVector.add((Attribute)storedAttributes.get(idx).clone());
             }
             if(clonedVector.isEmpty()) {
               Attribute emptyAttribute= new Attribute();
               clonedVector.add(emptyAttribute);
             }
            setElement(element_new,clonedVector);		 
		 	}
		 // Now rearrange testModel
		 for(int idx=0;idx<renamedElements.size();idx++){
		    // This relies on renamedElements holding one entry per imported tag, so that positions
		    // 0 onward in allNewTags match its entries.
		    String element=allNewTags.get(idx);
		 	Vector<String> elems = new Vector<String>();
		 	String d=renamedElements.get(element).get(1);
		 	// The description is split into child element names, and each is replaced by the final
		 	// name recorded for it in renamedElements.
		 	elems=Validator.parseElementDescription(d);
		 	Vector<String> newDesc = new Vector<String>();
		 	for(int k=0;k<elems.size();k++){
		 		newDesc.add(renamedElements.get(elems.get(k)).get(0));
		 	}
		 	String newDescription=null;
		 	String description=null;
		 	if(newDesc!= null){
		 		// If renewElementDescription returns null, the original description is kept.
		 		newDescription=Validator.renewElementDescription(d, newDesc);
		 		if(newDescription!=null){
		 			description=newDescription;
		 		}
		 		else{
		 			description=d;
		 		}
		 	}
		 	else{
		 		description=d;
		 	}
		 	// The description goes into the first row whose description cell is still "", taken in
		 	// table order rather than by element name.
		 	for(int k=0;k<getElementsList().size();k++){
		 		if(tableModel.getValueAt(k,1).equals("")){
		 			tableModel.setValueAt(description,k,1);
		 			break;
		 		}
		 	}
		 	
		 }
	}
	
	/* This method is checking DTD to report the conflict in existing entities and 
	 * elements
	 */	
	private boolean checkConflictOnImport(DTD newDTD){
		boolean ifConflicts=false;
	    // Entities are checked first. The element scan runs only when no entity clashes, and the
	    // first clash of either kind returns true.
	    Enumeration i = newDTD.getEntities();
		while(i.hasMoreElements()) {
          String entity = (String) i.nextElement();
           if(entitiesList.contains(entity)) {
             ifConflicts=true;
             break;
           }
        }
        if(!(ifConflicts)){
         LinkedList<String> allNewTags = new LinkedList<String>(newDTD.getAllTags());
		 LinkedList<String> elementsInSourceDTD = getElementsList();
		 String element;
			ListIterator iter=allNewTags.listIterator();
			while (iter.hasNext()){
		  	  element= (String)iter.next();
				if(elementsInSourceDTD.contains(element)){
					ifConflicts=true;
					break;
				}
			}
		}
		return ifConflicts;	  
	}
	
	/**
	 * Handle Check box items' state changing.
	 */
	public void itemStateChanged(ItemEvent e){
  	 	// Ticking a box writes its flag value (1 for case, 2 for whole word) into its slot, and
  	 	// unticking writes 0. Any other item source is ignored.
  	 	Object source = e.getItemSelectable();
  	 	// Choosed events
  	 	if(e.getStateChange()==ItemEvent.SELECTED){
       		// Case sensative search.
  	 		if(source==optionSearchButtons[0]){
       			findManager.optionSearch[0]=1;
       	}
       		// Whole word search
       	else if (source==optionSearchButtons[1]){
       		findManager.optionSearch[1]=2;
       	}
  	 }
  	 // Deselected events
  	 if(e.getStateChange()==ItemEvent.DESELECTED){
       	// Case sensative search
  	 	if(source==optionSearchButtons[0]){
  	 		findManager.optionSearch[0]=0;
  	 	}
  	 	else if (source==optionSearchButtons[1]){
       	// Whole word search
       		findManager.optionSearch[1]=0;
       	}
  	 }	
	}
  
	/**
	 * Handle the events on action of all buttons on Main Dialog.
	 */
	public void actionPerformed(ActionEvent e) {
  
		// Each command is tested with its own if rather than else-if, so blocks run in order until
		// one returns. "Update" re-enters this method with "Save". Tab index 0 holds elements, 1
		// attributes and 2 entities.
		if (e.getActionCommand().equals("Insert row")) {
      int currentTab = tabs.getSelectedIndex();
      UnifiedTableModel tableModel;
      switch(currentTab) {
        case 0:
          tableModel = (UnifiedTableModel)(allTagsTable.getModel());
          tableModel.insertEmptyRow(selectedRow);
          break;
        case 1:
          AttributeEditorTableModel attributesTableModel = (AttributeEditorTableModel)(allAttributesForElementTable.getModel());
          attributesTableModel.insertEmptyRow(selectedRow);
          break;
        case 2:
          tableModel = (UnifiedTableModel)(allEntitiesTable.getModel());
          //Ako je pozvana akcija, a da ne postoje nikakvi primarni entiteti
          if(selectedRow < 5) {
          	// A selection inside the first five entity rows is replaced by 4 before the insert;
          	// for example, selectedRow 2 becomes 4. The field itself is changed, not a copy.
          	selectedRow = 4;
          }
          tableModel.insertEmptyRow(selectedRow);
          break;
        default:
          break;//nista se ne zbiva ako smo na praznom tabu
      }
    }

    // The name in column 0 is read before the row is deleted, because the element and entity
    // cleanup after the switch needs it.
    if (e.getActionCommand().equals("Delete row")) {
      UnifiedTableModel tableModel = null;
      AttributeEditorTableModel attributesTableModel = null;
      int currentTab = tabs.getSelectedIndex();
      String deletedElement = null;
      int rowCount = 0;
      switch(currentTab) {
        case 0:
          tableModel = (UnifiedTableModel)(allTagsTable.getModel());
          deletedElement =(String) tableModel.getValueAt(selectedRow,0);
          rowCount = tableModel.getRowCount();
          tableModel.deleteRow(selectedRow);
          break;
        case 1:
          attributesTableModel = (AttributeEditorTableModel)(allAttributesForElementTable.getModel());
          deletedElement =(String) attributesTableModel.getValueAt(selectedRow,0);
          rowCount = attributesTableModel.getRowCount();
          // With a row count of zero, the cells at selectedRow are blanked and no row is deleted.
          if(rowCount == 0) {
          	attributesTableModel.setValueAt("",selectedRow,1);
            attributesTableModel.setValueAt("",selectedRow,2);
        	attributesTableModel.setValueAt("",selectedRow,0);
        	break;
          }
          attributesTableModel.deleteRow(selectedRow);          
          break;
        case 2:
          tableModel = (UnifiedTableModel)(allEntitiesTable.getModel());
          //Ako je pozvana akcija, a da ne postoje nikakvi primarni entiteti
          if(selectedRow < 5) {
          	// Rows 0 to 4 of the entity table cannot be deleted from here.
          	return;
          }
          deletedElement =(String) tableModel.getValueAt(selectedRow,0);
          rowCount = tableModel.getRowCount();
          tableModel.deleteRow(selectedRow);
          break;
        default:
          break;//nista se ne zbiva ako smo na praznom tabu
      }
      // A deleted element also leaves the attribute combo and elementsHashtable. If it was the
      // only row, an empty row is inserted again.
      if(currentTab==0) {
      	elementChooserForAttributes.removeItem(deletedElement);
      	elementsHashtable.remove(deletedElement);	
      	if(rowCount==1) {
      	  tableModel.insertEmptyRow(selectedRow-1);
      	}
      }
      if(currentTab==1 && rowCount==1) {
      	attributesTableModel.insertEmptyRow(0);
      }
      // For the entity tab, the name read from column 0 is removed from entitiesList so later
      // imports and conflict checks no longer see it.
      if(currentTab==2) {
      	// deletedElement holds the name of the deleted entity.
      	entitiesList.remove(deletedElement);
      }
    }
    
    if (e.getActionCommand().equals("Copy")) {
      UnifiedTableModel tableModel = null;
      AttributeEditorTableModel attributesTableModel = null;
      int currentTab = tabs.getSelectedIndex();
      switch(currentTab) {
        case 0:
          tableModel = (UnifiedTableModel)(allTagsTable.getModel());
          selectedRows = allTagsTable.getSelectedRows();
          copyType = 0;
          break;
        case 1:
          attributesTableModel = (AttributeEditorTableModel)(allAttributesForElementTable.getModel());
          selectedRows = allAttributesForElementTable.getSelectedRows();
          copyType = 1;
          break;
        case 2:
          tableModel = (UnifiedTableModel)(allEntitiesTable.getModel());
          selectedRows = allEntitiesTable.getSelectedRows();
          copyType = 2;
          break;
        default:
          tableModel = null;//ova se linija nikada ne bi smjela dogoditi
          break;//nista se ne zbiva ako smo na praznom tabu
      }
      //kopiranje u buffer   
      this.copyVector = new Vector<Vector<String>>(); 
      // For tabs 0 and 2, each selected row is copied as a blank name plus its column-1 value, so
      // pasted rows keep the description or value but not the name.
      for(int i = 0;i<selectedRows.length;i++) {
      	int currentRow = selectedRows[i];
        Vector<String> temp = new Vector<String>(); 
        
        // For attributes, only copyAttribute is set, and each row overwrites it. The last selected
        // row's type and default value survive, with a blank name. copyVector stays empty but
        // non-null, which is what Paste checks.
        if(currentTab == 1) {
          copyAttribute = new Attribute("",(String)attributesTableModel.getValueAt(currentRow,1),(String)attributesTableModel.getValueAt(currentRow,2));
        }
        else {
          temp.add("");
          temp.add((String)tableModel.getValueAt(currentRow,1));
          copyVector.add(temp);
        }
      }
    }
    
    if(e.getActionCommand().equals("Import DTD")) {
    	//odabir DTD-a za uredjivanje
      DTDChooser dtdChooser = new DTDChooser("Choose a DTD to edit :");
      newDTDName = dtdChooser.showDialog();
      if(newDTDName==null){
      	return;
      }
      // Only an explicit No (value 1) cancels. Yes, or closing the box (-1), continues with the
      // import.
      if(Memory.getMemory().getDTDManager().getRefDocCount(newDTDName)>0) {
        if(JOptionPane.showConfirmDialog(
          this,
          "The selected DTD is currently in use by opened document(s) in the editor!\n" +
          "This operation will cause changes in other file(s) related to this DTD!",
          "Update Careful",
          JOptionPane.YES_NO_OPTION)==1) {
          return;
        }
      }
        if(newDTDName!=null){
          DTD newDTD = Memory.getMemory().getDTD(newDTDName);
          // With no clash, discardNew adds every imported non-standard entity and element, unless
          // a read error stops it.
          if(checkConflictOnImport(newDTD)){
          	new ImportDTDConflictDialog(this);
          }
          else{
          	discardNew(newDTDName);
          }
        }
        return;
     }
     
    if(e.getActionCommand().equals("Paste")) {    	
        UnifiedTableModel tableModel = null;
        AttributeEditorTableModel attributeTableModel = null;   
     	int currentTab = tabs.getSelectedIndex();  
     	switch(currentTab) {
        	case 0:tableModel = (DTDEditorTableModel)(allTagsTable.getModel());
               	break;
      		case 1:attributeTableModel = (AttributeEditorTableModel)allAttributesForElementTable.getModel();
      			break;
        	case 2:tableModel = (DTDEditorTableModel)(allEntitiesTable.getModel());
               	break;
        	default: tableModel = null;
               	break;
      	}   	    	    	    	
      // A paste is allowed only on the tab the last copy came from, which copyType records.
      if(copyType != currentTab) {
        JOptionPane.showMessageDialog(
          this,
          "You cannot paste here!",
          "Error in pasting",
          JOptionPane.INFORMATION_MESSAGE);
          return;
      }
      // For tabs 0 and 2, each copied row is inserted at the same selectedRow index, one after
      // another.
      if(copyVector != null) {
        if(currentTab == 1) {
          attributeTableModel.insertRow(selectedRow,copyAttribute);
        }
        else {
          for(int j=0;j<copyVector.size();j++) {
            tableModel.insertRow(selectedRow,(Vector)copyVector.get(j));
          }
        }
      }
    }

    if(e.getActionCommand().equals("comboBoxChanged")) {
        // Combo index 0 is treated as no element chosen, which shows an empty attribute table.
        if(elementChooserForAttributes.getSelectedIndex()>0) {
          String ell = (String)elementChooserForAttributes.getSelectedItem();
          // Choosing the element already shown returns early, so its attributes are not reloaded.
          if(currentElement != null && currentElement.equals(ell)) {
            return;
          }
          currentElement = ell;
          try {
            MyTableM.setData(DTDEditorInitialize.loadAttrData(ell, this, 0));
          }
          catch(Exception e1) {
            JOptionPane.showMessageDialog(
              this,
              "Error in initializing attributes for elements",
              "Error",
              JOptionPane.ERROR_MESSAGE);
            return;
          }
          // setModel rebuilds the table's columns from the model, so the minimum widths have to be
          // applied again afterwards.
          allAttributesForElementTable.setModel(MyTableM);
          allAttributesForElementTable.getColumnModel().getColumn(0).setMinWidth(MAX_ATTR_SIZE);
          allAttributesForElementTable.getColumnModel().getColumn(1).setMinWidth(120);
          allAttributesForElementTable.getColumnModel().getColumn(2).setMinWidth(maxX-150-MAX_ELEMENT_SIZE);
        }
        else { // nije odabrano ni jedno ime, ispraznimo tablicu
          // A new, empty three-column model replaces the attribute table's model, and the shared
          // MyTableM is not touched.
          String [] titles = {"Attribute Name", "Attribute Type", "Attribute Default Value"};
          Vector<Vector<String>> content = new Vector<Vector<String>>();
          UnifiedTableModel model = new DTDEditorTableModel(content,titles,this,2);
          allAttributesForElementTable.setModel(model);
          allAttributesForElementTable.getColumnModel().getColumn(0).setMinWidth(MAX_ATTR_SIZE);
          allAttributesForElementTable.getColumnModel().getColumn(1).setMinWidth(120);
          allAttributesForElementTable.getColumnModel().getColumn(2).setMinWidth(maxX-150-MAX_ELEMENT_SIZE);
          
        }
    }
  
  // With isUpdate set, Save skips the name prompt for mode 1 and the success message, and saves
  // under the current dtdName.
  if (e.getActionCommand().equals("Update")) {
      isUpdate = true;
      actionPerformed(new ActionEvent(this,0, "Save"));
  }
  
  if (e.getActionCommand().equals("Cancel")) {
      clearAll();
	  dispose();
      return;
  }
  	
    // All five search panels follow the Search toggle's state, and pack resizes the dialog to fit
    // them.
    if (e.getActionCommand().equals("Search")) {
    	searchTextFieldPanel.setVisible(search.isSelected());
  		findNodePropertyPanel.setVisible(search.isSelected());
  		findNodeTypePanel.setVisible(search.isSelected());
  		navigationButtonPanel.setVisible(search.isSelected());
  		optionSearchPanel.setVisible(search.isSelected());
  		pack();
  		return;
    }
   	
    
		if (e.getActionCommand().equals("Save")) {

			// Mode 1 without Update asks for a file name; other cases save under the dtdName
			// already held.
			if (dtdMode == 1 && !isUpdate) {
				ClarkDialog dialog = new ClarkDialog(ClarkEditor.clarkFrame, "Save As");
				String tempDTDName =
					dialog.showDialog("Give a name for the DTD document");
				if (tempDTDName == null)
					return;
				// This local shadows the field of the same name; it holds the trimmed entry before
				// ".dtd" is added.
				String newDTDName = tempDTDName.trim();

				String newDTDNameExt = null;
				// ".dtd" is appended unless already present, so "books" and "books.dtd" both give
				// "books.dtd".
				if (!newDTDName.endsWith(".dtd")) {
					newDTDNameExt = newDTDName + ".dtd";
				} else {
					newDTDNameExt = newDTDName;
				}

				dtdName = newDTDNameExt;

				if (newDTDName.equals("")) {
					JOptionPane.showMessageDialog(
						this,
						"Insert name for DTD !",
						"Empty",
						JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				
				if(Memory.getMemory().getDTDManager().getRefDocCount(newDTDNameExt)>0) {
	        		if(JOptionPane.showConfirmDialog(
	          				this,
	          				"The selected DTD is currently in use by opened document(s) in the editor!\n" +
	          				"This operation will cause changes in other file(s) related to this DTD!",
	          				"Update Careful",
	          				JOptionPane.YES_NO_OPTION)==1) {
	          				return;
	     		}
	      	}
	      	
	      	
				// An existing DTD of the same name is overwritten only after an explicit Yes.
				if (Memory.getMemory().hasDTD(newDTDNameExt)) {
					if (JOptionPane
						.showConfirmDialog(
							this,
							"There is DTD with this name !\n Do You want to overwrite it?",
							"Duplicated name",
							JOptionPane.YES_NO_OPTION)
						!= JOptionPane.YES_OPTION) {
						return;
					} else {
						dtdName = newDTDNameExt;
					}
				}
			}

			// Every path from here restores the cursor and clears the status line, including both
			// error returns and the case where hasAllData is false.
			Cursor oldCursor = getCursor();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			ClarkEditor.clarkFrame.setStatus("Saving DTD");
				// proveravamo da li ima unjetih podataka pre nego sto se prijedje na smjestanje konvertovanog DTD-a u fajl
			if (DTDEditorSave.hasAllData(this)) {
				StringBuffer buffer = new StringBuffer();

				DTDEditorSave.addElementsInBuffer(buffer, this);
				try {
					DTDEditorSave.addAttributesInBuffer(buffer, this);
				} catch (Exception ex) {
					setCursor(oldCursor);
					ClarkEditor.clarkFrame.clearStatus();
					JOptionPane.showMessageDialog(
						this,
						ex.getMessage(),
						"Error",
						JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				DTDEditorSave.addEntitiesInBuffer(buffer, this);

				try {
					DTDEditorSave.saveDTD(buffer, dtdName, this);
				} catch (Exception el) {
					setCursor(oldCursor);
					ClarkEditor.clarkFrame.clearStatus();
					JOptionPane.showMessageDialog(
						this,
						el.getMessage(),
						"Error",
						JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				setCursor(oldCursor);
				ClarkEditor.clarkFrame.clearStatus();
				// The success message appears only for a plain Save, not for Update.
				if(!isUpdate)
					JOptionPane.showMessageDialog(
					this,
					"The DTD creation was succesfully completed!",
					"Message",
					JOptionPane.INFORMATION_MESSAGE);
				
				clearAll();
				dispose();
			}
			setCursor(oldCursor);
			ClarkEditor.clarkFrame.clearStatus();
			return;
		}
		// The expression is read from the DTD object for the tag in the selected row, not from the
		// table cell. If reading it fails, the command returns without showing anything.
		if(e.getActionCommand().equals("View")){
       String tag = (String)allTagsTable.getValueAt(selectedRow,0);
       String desc;
       try{
         desc = dtd.getRegularExpression(tag);
       }
       catch (Exception ex){
         return;
       }
       JTextArea text = new JTextArea(tag+" ::= \n"+convertExpression(desc));
       text.setEditable(false);
       text.setCaretPosition(0);
       JScrollPane scroller = new JScrollPane(text);
       scroller.setPreferredSize(new Dimension(330,285));
       JDialog details = new JDialog(this,"Better View for Element '"+tag+"'",true);
       details.getContentPane().add(scroller);
	   details.setSize(new Dimension(350,312));
	   details.setLocationRelativeTo(this);
	   details.setVisible(true);
    }
	
	
	// This part handles finding panel
	if(e.getActionCommand().equals("change")){
		// Changing the searched property makes the previous result list stale, so navigation is
		// disabled until the next Find.
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);	
  	    isQueryChanged=true;
  	}
  	// Switching to elements or entities selects Name again, so the disabled "Default Value" button
  	// cannot stay selected. Switching to attributes leaves the selection as it is.
  	if(e.getActionCommand().equals("Elements")){
      isQueryChanged=true;
      findNodeProperty[TYPE].setText("Description");
      findNodeProperty[VALUE].setEnabled(false);
      findNodeProperty[NAME].setSelected(true);
  	}
  	// Attributes are the only node type for which all three property buttons are enabled.
  	if(e.getActionCommand().equals("Attributes")){
      isQueryChanged=true;
      findNodeProperty[TYPE].setText("Type");
      findNodeProperty[VALUE].setText("Default Value");
      findNodeProperty[VALUE].setEnabled(true);
  	}
  	if(e.getActionCommand().equals("Entities")){
      isQueryChanged=true;
      findNodeProperty[TYPE].setText("Value");
      findNodeProperty[VALUE].setEnabled(false);
      findNodeProperty[NAME].setSelected(true);   
  	}
	// Find next button pressed
	if(e.getActionCommand().equals("Next")){
		// Next and Previous pass this dialog to the find processor, which steps through the
		// results of the last Find.
		findManager.findNext(this);
    }
    // Find Previous button pressed	
    if(e.getActionCommand().equals("Previous")){
      	findManager.findPrevious(this);	
    }
	// Find button pressed
    if(e.getActionCommand().equals("Find")){
       	// Empty search text is rejected before any state changes.
       	String findString=nameText.getText();
       	if(findString.equals("")) {
       		JOptionPane.showMessageDialog(
		        	this,
			        "Empty data for serch",
			        "Empty",
			        JOptionPane.INFORMATION_MESSAGE);
       		return;
       	}
       	// nodeType is 1 for elements, 2 for attributes and 3 for entities. nodeProperty is 0 for
       	// Name, 1 for the second button and 2 for Default Value, which only attributes use. For
       	// example, Attributes with "Type" gives (2, 1).
       	int nodeType=0;
       	int nodeProperty=0;
       	// Reading button status and doing invocation to find manager
   		if(findNodeProperty[NAME].isSelected()) {
       		nodeProperty=0;
       	}
       	if(findNodeType[NAME].isSelected()) {
       		nodeType=1;
       		if(findNodeProperty[TYPE].isSelected()) {
       			nodeProperty=1;
 	        }
       	}
       	else if(findNodeType[TYPE].isSelected()) {
       		nodeType=2;
        	if(findNodeProperty[TYPE].isSelected()) {
	  			nodeProperty=1;
  	  		}
        	if(findNodeProperty[VALUE].isSelected()) {
    			nodeProperty=2;
  	  		}
       	}
       	else {
       		nodeType=3;
			if(findNodeProperty[TYPE].isSelected()) {
    			nodeProperty=1;
  		  	}  		 
       	}
			
   	    // After the search runs, both navigation buttons are enabled and the query counts as
   	    // current until a type or property change.
   	    findManager.searchDTDItem(nodeType,nodeProperty,findString, this);
        nextButton.setEnabled(true);
        previousButton.setEnabled(true);
        isQueryChanged=false;
  	}
 }
}
