/*
 * Lets the user pick one of seven XPath-based operator kinds in a modal dialog, fill in that
 * kind's fields, and get back a configured operator. The constructor builds every per-kind panel
 * once, copies an existing operator's properties into them when one is given, and then shows only
 * the panel for the selected kind. The type combo's index from 0 to 7 is the shared key.
 * updateRestriction uses it to swap panels, validateData uses it to pick which XPath to check, and
 * getOperator uses it to pick which operator class to build. getOperator yields an operator only
 * after OK has passed validation and closed the dialog.
 */
package clark.multiApply.multitool.operators;

import clark.common.ClarkComboBox;
import clark.editor.ClarkTextField;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** GUI, which permits the user to update an opertional operator,
 *  or to create a new one
 * */
public class OperatorEditor extends JDialog implements ActionListener
{
	// representing combo box where user selects type of operator
    private JComboBox  typeChooser;
    // input text fields
    private ClarkComboBox xpath;
    /**
     * Its checked state becomes the remove operator's delete-subtree flag, and it is pre-set from
     * the delsubtree property.
     */
    private JCheckBox subTree; 
    /**
     * Holds the rename operator's own XPath, separate from the remove panel's xpath field.
     */
    private ClarkComboBox xpathrename;
    private ClarkTextField newtag;
    /**
     * There is one operation-name field per kind, each on its own panel. setSelectedData writes
     * the same name into all of them, and getOperator reads only the field for the selected kind.
     */
    private ClarkTextField op_name_rename,op_name_remove,op_name_extract,op_name_insert_parent,op_name_insert_attr;
    private ClarkTextField op_name_insert_child,op_name_insert_sibling;
    private ClarkComboBox xpathExtr;
    /**
     * Passed to the extract operator as its include-subtree flag and pre-set from the includetree
     * property.
     */
    private JCheckBox includeSub; 
    // insert attribute
    private ClarkComboBox xpath1;
    private ClarkTextField attrName,attrValue;
    // insert child operator
    private ClarkTextField posField;
    /**
     * Index 0 is element and 1 is text. The index itself is passed to the insert-child operator
     * and is restored from an Integer type property.
     */
    private JComboBox chooseTypeChild;
    private ClarkComboBox xpathChild;
    /**
     * A two-row text area, unlike the other single-line inputs. Its text becomes the inserted
     * element name or text content.
     */
    private JTextArea childName;
    // insert parent operator
    private ClarkComboBox xpathParent;
    private JTextField parentName;
    // insert sibling operator
    private ClarkComboBox xpathSibling;
    private ClarkTextField siblingName;
    /**
     * Index 0 means next sibling and 1 means previous. getOperator turns index 0 into true, and
     * setSelectedData maps a true dir property back to index 0.
     */
    private JComboBox selectNextSibling;
    private JComboBox chooseTypeSibling;
    // ok and cancel
    private JButton okBut,canBut;
    
    // one panel per operator type
    private JPanel xpathPanel = new JPanel(new GridLayout(2,1));
    /**
     * Each row of these grids is a FlowLayout sub-panel: the XPath row, the detail row and the
     * operation-name row.
     */
    private JPanel renamePanel = new JPanel(new GridLayout(3,1));
    private JPanel extractPanel = new JPanel(new GridLayout(3,1));
    private JPanel insertAttrPanel = new JPanel(new GridLayout(3,1));
    private JPanel insertChildPanel = new JPanel(new GridLayout(3,1));
    private JPanel insertParentPanel = new JPanel(new GridLayout(3,1));
    private JPanel insertSiblingPanel = new JPanel(new GridLayout(3,1));
    /**
     * These scratch references are only used while addCommonComponent assembles the panels.
     */
    private JPanel typePanel,xpParent,parName,topPanel,topPanel1,midPanel,midPanel1,temp,temp1,temp2,xp,other;
    // main panel
    JPanel panel = new JPanel(new BorderLayout());
    // has user clicked 'ok' button or not?
    private boolean okflag=false;
    
    /** Creates new editor dialog */
    public OperatorEditor(Operator operator,JDialog parent) {
        // The dialog is modal with the given parent, so showing it blocks the caller until OK or
        // Cancel disposes it.
        super(parent,"Operator Editor", true);

        // Builds all fields and registers this object as listener for typeChooser and both
        // buttons. It must run before setSelectedData, which writes into those fields.
        addCommonComponent(); // do it once.
        // Passing null leaves the type at the placeholder index 0.
        if (operator!=null) setSelectedData(operator);  // set previous selections
        // Called here so that the null-operator case also gets its initial layout and a disabled
        // OK button.
        updateRestriction();
    }

    /** builds and returns the selected operator from the
     *  data in the fields
     * */
    public Operator getOperator() {
        // The result is null after Cancel, after closing the window, or before a successful OK,
        // because okflag stays false in those cases. It is also null when the index is 0.
        int index=typeChooser.getSelectedIndex();
		
        if(index==1 && okflag==true){
			// Each branch reads only its own panel's fields and its own operation-name field,
			// never another kind's.
			XPathRemoveOperator rem_op=new XPathRemoveOperator(xpath.getText(),subTree.isSelected());
			rem_op.setOperName(op_name_remove.getText());
			return rem_op;
        }
        else if(index==2 && okflag==true){
			// The rename operator takes the rename panel's XPath and the new tag name.
			XPathRenameOperator ren_op=new XPathRenameOperator(xpathrename.getText(),newtag.getText());
			ren_op.setOperName(op_name_rename.getText());
			return ren_op;
        }
        else if(index==3 && okflag==true){
            XPathExtract extr_op=new XPathExtract(xpathExtr.getText(),includeSub.isSelected());
            extr_op.setOperName(op_name_extract.getText());
            return extr_op;
		}
       else if(index==4 && okflag==true){
			// Attribute name and value are passed as typed; validateData does not check them.
			XPathInsertAttrOperator ins_attr_op=new XPathInsertAttrOperator(xpath1.getText(),attrName.getText(),attrValue.getText());
			ins_attr_op.setOperName(op_name_insert_attr.getText());
			return ins_attr_op;
        }
		else if(index==5 && okflag==true){
			 // A blank position field becomes 0, which the label on the panel describes as append.
			 // Surrounding spaces are ignored, and validateData rejects non-numeric text.
			 int pos = 0;
		     if (posField.getText().trim().length() == 0)
				pos = 0;
			else
				pos = Integer.parseInt(posField.getText().trim());
			// The child-type combo index (0 for element, 1 for text) is passed as the node type,
			// together with the parsed position.
			XPathInsertChildOperator ins_child_op=new XPathInsertChildOperator(xpathChild.getText(),chooseTypeChild.getSelectedIndex(),childName.getText(),pos);
			ins_child_op.setOperName(op_name_insert_child.getText());
			return ins_child_op;
        }
		else if(index==6&& okflag==true){
			// The parent name comes from a plain JTextField, while the other inputs use
			// ClarkTextField.
			XPathInsertParentOperator ins_parent_op=new XPathInsertParentOperator(xpathParent.getText(),parentName.getText());
			ins_parent_op.setOperName(op_name_insert_parent.getText());
			return ins_parent_op;
        }
		else if(index==7&& okflag==true){
			// The direction is true when "next" (index 0) is selected and false for "previous".
			XPathInsertSiblingOperator ins_sibling_op=new XPathInsertSiblingOperator(xpathSibling.getText(),chooseTypeSibling.getSelectedIndex(),siblingName.getText(),
					                                                                 selectNextSibling.getSelectedIndex() == 0);
			ins_sibling_op.setOperName(op_name_insert_sibling.getText());
			return ins_sibling_op;
		}
      else return null;
    }

    /**
     * Every panel is filled from the same operator, so each kind's XPath field gets the xpath
     * property and switching kinds keeps the XPath visible.
     */
    private void setSelectedData(Operator operator) {
        // Relies on operator.getType() matching the combo order; XPathExtract, for example,
        // returns 3, which is the Extract entry. Because the listener is already attached, this
        // selection change also triggers updateRestriction.
        typeChooser.setSelectedIndex(operator.getType());
        xpath.setText((String)operator.getProperty("xpath"));
        // The null check keeps the checkbox default when the property is absent. equals(true)
        // compares against a boxed Boolean, so only Boolean.TRUE ticks the box.
        if(operator.getProperty("delsubtree")!=null) subTree.setSelected(operator.getProperty("delsubtree").equals(true));
        xpathrename.setText((String)operator.getProperty("xpath"));
        newtag.setText((String)operator.getProperty("tagname"));
        xpathExtr.setText((String)operator.getProperty("xpath"));
        if(operator.getProperty("includetree")!=null) includeSub.setSelected(operator.getProperty("includetree").equals(true));
        xpath1.setText((String)operator.getProperty("xpath"));
        attrName.setText((String)operator.getProperty("name"));
        attrValue.setText((String)operator.getProperty("value"));
        xpathChild.setText((String)operator.getProperty("xpath"));
        // The type property is shared by the child and sibling combos, and only an Integer value
        // is applied. Any other value leaves the combo at its default index 0.
        if((operator.getProperty("type")!=null) && (operator.getProperty("type") instanceof Integer)) chooseTypeChild.setSelectedIndex(((Integer)operator.getProperty("type")).intValue());
        childName.setText((String)operator.getProperty("insert"));
        // The position is shown through toString, so an Integer 2 becomes "2", which getOperator
        // parses back to 2.
        if(operator.getProperty("pos")!=null) posField.setText(operator.getProperty("pos").toString());
        xpathParent.setText((String)operator.getProperty("xpath"));
        parentName.setText((String)operator.getProperty("parentName"));
        xpathSibling.setText((String)operator.getProperty("xpath"));
        if(operator.getProperty("type") instanceof Integer) chooseTypeSibling.setSelectedIndex(((Integer)operator.getProperty("type")).intValue());
        siblingName.setText((String)operator.getProperty("data"));
        // Maps a dir of true to index 0 (next) and any other non-null value to 1 (previous), the
        // inverse of getOperator's index==0 test.
        if(operator.getProperty("dir")!=null) selectNextSibling.setSelectedIndex(operator.getProperty("dir").equals(Boolean.valueOf(true))?0:1);
        
        // operation name
        String s=operator.getOperName();
        // The same name goes into all seven fields, so it appears whichever panel the type
        // selects.
        op_name_rename.setText(s);
        op_name_remove.setText(s);
        op_name_extract.setText(s);
        op_name_insert_parent.setText(s);
        op_name_insert_attr.setText(s);
        op_name_insert_child.setText(s);
        op_name_insert_sibling.setText(s);
        
        // once we have initial data, OK should be enabled
        okBut.setEnabled(operator.getType()>0);
    }

    /**
     * Creates all widgets and per-kind panels and wires typeChooser and the buttons to
     * actionPerformed. Only the north slot of panel is filled here; its centre is left to
     * updateRestriction.
     */
    private JPanel addCommonComponent() {
        //----------------------------------
        panel.setBorder(BorderFactory.createTitledBorder("Operator Properties"));

        typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        typePanel.add(new JLabel(" Type: "));

        typeChooser = new JComboBox();
        // The item order defines the type indices used throughout: 0 placeholder, 1 remove, 2
        // rename, 3 extract, 4 insert attribute, 5 insert child, 6 insert parent, 7 insert
        // sibling. Reordering the items needs matching changes in getOperator, validateData,
        // updateRestriction and each operator's getType.
        typeChooser.addItem("-select type-");
        typeChooser.addItem("XPath Remove");
	    	typeChooser.addItem("XPath Rename");
		typeChooser.addItem("Extract");
		typeChooser.addItem("Insert Attribute");
		typeChooser.addItem("Insert Child");
		typeChooser.addItem("Insert Parent");
		typeChooser.addItem("Insert Sibling");
		
        // Selection changes reach actionPerformed with the action command comboBoxChanged.
        typeChooser.addActionListener(this);
        typePanel.add(typeChooser);
        panel.add(typePanel, BorderLayout.NORTH);

        
        //----------------------------------
    	op_name_remove=new ClarkTextField(20);
    	//order sensitive
    	temp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp1.add(new JLabel(" XPath:               "));
        xpath = new ClarkComboBox();
        xpath.setPreferredSize(new Dimension(300, 23));
        temp1.add(xpath);
        temp1.add(new JLabel("Delete subtree"));
        subTree = new JCheckBox();
        temp1.add(subTree);
        temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp2.add(new JLabel("Operation Name: "));
        temp2.add(op_name_remove);
        // temp1 and temp2 must be added here, before the following sections reassign those same
        // references.
        xpathPanel.add(temp1);
        xpathPanel.add(temp2);
        // The panel stays hidden until updateRestriction adds it to the main panel and makes it
        // visible.
        xpathPanel.setVisible(false);
        
        //----------------------------------
    	xpathrename = new ClarkComboBox();
    	xpathrename.setPreferredSize(new Dimension(300, 23));
    	newtag = new ClarkTextField(20);
    	//order sensitive
    	temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp.add(new JLabel("XPath:               "));
        temp.add(xpathrename);
        temp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp1.add(new JLabel("New Name:         "));
        temp1.add(newtag);
        temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp2.add(new JLabel("Operation Name:"));
        op_name_rename=new ClarkTextField(20);
        temp2.add(op_name_rename);
        renamePanel.add(temp);
        renamePanel.add(temp1);
        renamePanel.add(temp2);
        renamePanel.setVisible(false);
        
        //-----------------------------------Extract panel-------------------------------
        temp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp1.add(new JLabel("XPath:               "));
	    xpathExtr = new ClarkComboBox();
	    xpathExtr.setPreferredSize(new Dimension(300, 23));
	    temp1.add(xpathExtr);
	    temp1.add(new JLabel("Include subtree"));
	    includeSub = new JCheckBox();
	    temp1.add(includeSub);
	    temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    temp2.add(new JLabel("Operation Name:"));
	    op_name_extract=new ClarkTextField(20);
	    temp2.add(op_name_extract);
	    extractPanel.add(temp1);
	    extractPanel.add(temp2);
	    extractPanel.setVisible(false);
	    
	    //----------------------------- Insert Parent panel--------------------------
	    xpathParent= new ClarkComboBox();
	    xpathParent.setPreferredSize(new Dimension(400, 23));
	    parentName = new ClarkTextField(20);
	    //order sensitive
	    xpParent = new JPanel(new FlowLayout(FlowLayout.LEFT));
        xpParent.add(new JLabel("XPath:                   "));
        xpParent.add(xpathParent);
        parName = new JPanel(new FlowLayout(FlowLayout.LEFT));
        parName.add(new JLabel("New Parent Name: "));
        parName.add(parentName);
        temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp2.add(new JLabel("Operation Name:    "));
        op_name_insert_parent=new ClarkTextField(20);
        temp2.add(op_name_insert_parent);
        insertParentPanel.add(xpParent);
        insertParentPanel.add(parName);
        insertParentPanel.add(temp2);
        insertParentPanel.setVisible(false);
        
        //--------------------------------------Insert attribute Panel-----------------------------
        topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel.add(new JLabel("XPath:                  "));
        xpath1 = new ClarkComboBox();
        xpath1.setPreferredSize(new Dimension(400, 23));
        topPanel.add(xpath1);
        midPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        midPanel.add(new JLabel("Attribute Name:     "));
        attrName = new ClarkTextField(20);
        midPanel.add(attrName);
        midPanel.add(new JLabel("Value:"));
        attrValue = new ClarkTextField(20);
        midPanel.add(attrValue);
        temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp2.add(new JLabel("Operation Name:   "));
        op_name_insert_attr=new ClarkTextField(20);
        temp2.add(op_name_insert_attr);
        insertAttrPanel.add(topPanel);
        insertAttrPanel.add(midPanel);
        insertAttrPanel.add(temp2);
        insertAttrPanel.setVisible(false);
        
        //-----------------------Insert Child-----------------------------------------------------------------------
        topPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel1.add(new JLabel("XPath:                  "));
        xpathChild = new ClarkComboBox();
        xpathChild.setPreferredSize(new Dimension(400, 23));
        topPanel1.add(xpathChild);
        midPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        midPanel1.add(new JLabel("Insert                     "));
        chooseTypeChild = new JComboBox();
        // Index order matters, because getOperator passes the selected index as the node type.
        chooseTypeChild.addItem(" element "); // first
        chooseTypeChild.addItem(" text ");
        midPanel1.add(chooseTypeChild);
        // Two rows let the inserted content span lines. The preferred height of 23 keeps it in
        // line with the other controls in the row.
        childName = new JTextArea(2, 20);
        childName.setPreferredSize(new Dimension(150, 23));
        midPanel1.add(childName);
        midPanel1.add(new JLabel(" at position:"));
        posField = new ClarkTextField();
        posField.setPreferredSize(new Dimension(20, 23));
        midPanel1.add(posField);
        // Matches getOperator, which turns a blank position into 0.
        midPanel1.add(new JLabel("(empty for append)"));
        temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp2.add(new JLabel("Operation Name:   "));
        op_name_insert_child=new ClarkTextField(20);
        temp2.add(op_name_insert_child);
        insertChildPanel.add(topPanel1);
        insertChildPanel.add(midPanel1);
        insertChildPanel.add(temp2);
        insertChildPanel.setVisible(false);
        
        //-------------------------- Insert Sibling----------------------------------------------------------------------  
        xp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        xp.add(new JLabel("XPath:                  "));
        xpathSibling = new ClarkComboBox();
        xpathSibling.setPreferredSize(new Dimension(400, 23));
        xp.add(xpathSibling);
        other = new JPanel(new FlowLayout(FlowLayout.LEFT));
        other.add(new JLabel("Insert                     "));
        chooseTypeSibling = new JComboBox();
        chooseTypeSibling.addItem("element");
        chooseTypeSibling.addItem("text");
        other.add(chooseTypeSibling);  
        siblingName = new ClarkTextField(30);
        siblingName.setPreferredSize(new Dimension(155, 23));
        other.add(siblingName);
         other.add(new JLabel("  as  "));
        selectNextSibling = new JComboBox();
        selectNextSibling.addItem("next");
        selectNextSibling.addItem("previous");
        // Defaults to next, so getOperator produces a direction of true unless the user picks
        // previous.
        selectNextSibling.setSelectedIndex(0);
        other.add(selectNextSibling);
        other.add(new JLabel(" sibling"));
        temp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        temp2.add(new JLabel("Operation Name:   "));
        op_name_insert_sibling=new ClarkTextField(20);
        temp2.add(op_name_insert_sibling);
        insertSiblingPanel.add(xp);
        insertSiblingPanel.add(other);
        insertSiblingPanel.add(temp2);
        insertSiblingPanel.setVisible(false);
        
        //-------------------------------------------------------------------------------------
        JPanel pan = new JPanel(new BorderLayout());
        pan.add(panel, BorderLayout.NORTH);

        // ok / cancel
        JPanel buttons = new JPanel();
        okBut = new JButton("OK");
        okBut.addActionListener(this);
        buttons.add(okBut);
        canBut = new JButton("Cancel");
        canBut.addActionListener(this);
        buttons.add(canBut);

        // The form goes in the centre with OK and Cancel below. pack sizes the dialog to what is
        // present now, and updateRestriction packs again after each panel swap.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pan, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        // Passing null centres the dialog on the screen rather than over the parent.
        setLocationRelativeTo(null);
        return pan;
    }

    /** checks if all input fields are non empty and are valid.
     *  returns true if ok, false otherwise
     * */
    private boolean validateData(){
        // Called only when OK is pressed. On every false return an error dialog has been shown,
        // and actionPerformed then keeps the editor open.
        int index=typeChooser.getSelectedIndex();
	// Index 0 passes without any checks.
	if(index==0||index>7) return true;   // operator type not selected?
	if(index>7||index<0) return true;   
	//get text info from the panels
	String xp=xpath.getText();
	String xp_ren=xpathrename.getText();
	String xp_extract=xpathExtr.getText();
	String xp_insertAttr=xpath1.getText();
	String xp_insertChild=xpathChild.getText();
	String xp_insertParent=xpathParent.getText();
	String xp_insertSibling=xpathSibling.getText();
	// Only the XPath of the selected type must be non-blank. Names and values are not
	// checked.
	if ((xp.trim().length()==0&&index==1)||(xp_ren.trim().length()==0&&index==2)||
		(xp_extract.trim().length()==0&&index==3)||(xp_insertAttr.trim().length()==0&&index==4)||
		(xp_insertChild.trim().length()==0&&index==5)||(xp_insertParent.trim().length()==0&&index==6)
		||(xp_insertSibling.trim().length()==0&&index==7)) {
            // For example, choosing Rename with a blank or all-space rename XPath shows this
            // message even if other panels hold XPaths.
            JOptionPane.showMessageDialog(this, "No conditional XPath defined!", "No XPath", JOptionPane.ERROR_MESSAGE);
            return false;
	}
	// check that the XPath of the selected type compiles
	try {
            	// Only the selected kind's XPath is compiled. Any exception from MainXPath.compile
            	// counts as invalid, and its message is shown to the user.
            	if(index==1) MainXPath.compile(xp);
		else if(index==2)MainXPath.compile(xp_ren);
		else if(index==3)MainXPath.compile(xp_extract);
		else if(index==4)MainXPath.compile(xp_insertAttr);
		else if(index==5)MainXPath.compile(xp_insertChild);
		else if(index==6)MainXPath.compile(xp_insertParent);
		else if(index==7)MainXPath.compile(xp_insertSibling);   
	       } catch(Exception e) {
		          JOptionPane.showMessageDialog(this, "Error in compiling xpath:\n"+e.getMessage(), "Invalid XPath", JOptionPane.ERROR_MESSAGE);
		          return false;				
	                            }
	// A blank position means append. Otherwise the trimmed text must parse as an int, so " 4 "
	// passes while "4a" or a value beyond int range fails.
	if(index==5 && posField.getText().trim().length()!=0) {
		try {
			Integer.parseInt(posField.getText().trim());
		} catch(NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Position must be a whole number.", "Invalid Position", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
		return true;	
    }
    
    // shows the panel belonging to the selected operator type
    private void updateRestriction() {
        // Each branch removes the other kinds' panels from the main panel and adds the selected
        // one, which BorderLayout places in the centre. For example, going from Rename (2) to
        // Extract (3) removes renamePanel and adds extractPanel. Index 0 matches no branch and
        // leaves the current form in place.
        int index=typeChooser.getSelectedIndex();
        if(index==1)
	{
        renamePanel.setVisible(false);
        panel.remove(renamePanel);
        panel.remove(extractPanel);
        insertAttrPanel.setVisible(false);
        panel.remove(insertAttrPanel);
        insertChildPanel.setVisible(false);
        panel.remove(insertChildPanel);
        insertParentPanel.setVisible(false);
        panel.remove(insertParentPanel);
        insertSiblingPanel.setVisible(false);
        panel.remove(insertSiblingPanel);
        // Adding without a constraint puts the form in the centre region of the BorderLayout,
        // below the type row in the north.
        panel.add(xpathPanel);
        xpathPanel.setVisible(true);
	}
        if (index==2)
	{
        insertAttrPanel.setVisible(false);
        insertChildPanel.setVisible(false);
        insertParentPanel.setVisible(false);
        insertSiblingPanel.setVisible(false);
        panel.remove(xpathPanel);
        panel.remove(extractPanel);
        panel.remove(insertAttrPanel);
        panel.remove(insertChildPanel);
        panel.remove(insertParentPanel);
        panel.remove(insertSiblingPanel);
        panel.add(renamePanel);
        renamePanel.setVisible(true);
        }
        if (index==3)
        {
        insertAttrPanel.setVisible(false);
        insertChildPanel.setVisible(false);
        insertParentPanel.setVisible(false);
        insertSiblingPanel.setVisible(false);
        renamePanel.setVisible(false);
        panel.remove(xpathPanel);
        panel.remove(renamePanel);
        panel.remove(insertChildPanel);
        panel.remove(insertAttrPanel);
        panel.remove(insertParentPanel);
        panel.remove(insertSiblingPanel);
        panel.add(extractPanel);
        extractPanel.setVisible(true);
        }
        if (index==4)
        {
        insertChildPanel.setVisible(false);
        insertParentPanel.setVisible(false);
        insertSiblingPanel.setVisible(false);
        renamePanel.setVisible(false);
        panel.remove(extractPanel);
        panel.remove(insertChildPanel);
        panel.remove(xpathPanel);
        panel.remove(renamePanel);
        panel.remove(insertParentPanel);
        panel.remove(insertSiblingPanel);
        panel.add(insertAttrPanel);
        insertAttrPanel.setVisible(true);
        }
        if (index==5)
        {
        insertAttrPanel.setVisible(false);
        insertParentPanel.setVisible(false);
        insertSiblingPanel.setVisible(false);
        renamePanel.setVisible(false);
        panel.remove(extractPanel);
        panel.remove(xpathPanel);
        panel.remove(renamePanel);
        panel.remove(insertAttrPanel);
        panel.remove(insertParentPanel);
        panel.remove(insertSiblingPanel);
        panel.add(insertChildPanel);
        insertChildPanel.setVisible(true);
        }
        if (index==6){
            insertAttrPanel.setVisible(false);
            insertChildPanel.setVisible(false);
            insertSiblingPanel.setVisible(false);
            renamePanel.setVisible(false);
            panel.remove(xpathPanel);
            panel.remove(renamePanel);
            panel.remove(extractPanel);
            panel.remove(insertAttrPanel);
            panel.remove(insertChildPanel);
            panel.remove(insertSiblingPanel);
            panel.add(insertParentPanel);
            insertParentPanel.setVisible(true);
        }
        if (index==7){
            insertAttrPanel.setVisible(false);
            insertChildPanel.setVisible(false);
            insertParentPanel.setVisible(false);
            renamePanel.setVisible(false);
            panel.remove(xpathPanel);
            panel.remove(renamePanel);
            panel.remove(extractPanel);
            panel.remove(insertAttrPanel);
            panel.remove(insertChildPanel);
            panel.remove(insertParentPanel);
            panel.add(insertSiblingPanel);
            insertSiblingPanel.setVisible(true);
        }
        // OK becomes usable only once a real type is chosen.
        okBut.setEnabled(index>0); 
        // Resizes the dialog to fit the newly shown form.
        pack();
	} 
    
    /**
     * Dispatches on the action command: first combo selection changes, then the buttons. A
     * button's default command is its label, so changing the "OK" or "Cancel" text changes what
     * arrives here.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("comboBoxChanged")) {
            // The source check keeps comboBoxChanged events from any other combo from swapping
            // panels.
            if (e.getSource()==typeChooser) updateRestriction();
            return;
        }

        if (e.getActionCommand().equals("OK")) {
            // okflag is set only after validation succeeds. If validation fails, the dialog stays
            // open and the flag stays false.
            if (!validateData()) return;
            // Set before dispose so that getOperator, called after the modal dialog returns,
            // builds the operator.
            okflag=true;
            dispose();
            return;
        }

        if (e.getActionCommand().equals("Cancel")) {
                // Clearing okflag makes getOperator return null after Cancel, even if the flag was
                // set earlier.
                okflag=false;
                dispose();
                return;
        }
    }
}
