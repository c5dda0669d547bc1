package clark.editor.DTDEditor;

import clark.dtd.Attribute;
import clark.dtd.DTD;
import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.fa.builder.PreProcess;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

/**
 * Holds the state shared by the DTD editor's helper classes: tables, scroll panes, element to
 * attribute map and copy buffers.
 */
public class DTDEditorHelpDialog extends JDialog 
{
    /**
     * Find modes begin at 1; tab indices are the mode minus one.
     */
    public static final int ELEMENTS = 1;
    public static final int ATTRIBUTES = 2;
    public static final int ENTITIES = 3;
    
    public static final int NEW = 0;
    public static final int OPEN = 1;
    
    public static final int SAVE = 0;
    public static final int UPDATE = 1;
    
    // sizes of the DTDEditor-Dialog
    int maxX = 500;
	int maxY = 300;

    // sizes for the fields in the elements tab
    int MAX_ELEMENT_SIZE = 110;
    int MAX_ENTITY_SIZE = 110;
    int MAX_PI_SIZE = 110;
    
    // sizes for the fields in the attributes tab
    int MAX_ATTR_SIZE = 130;
    
    // layout caracteristics
    GridBagLayout layout;
    GridBagConstraints c = new GridBagConstraints();
    
    // for the table in the attributes tab of the dialog
    AttributeEditorTableModel MyTableM;
    
    // tables used for displaying and editing info for the DTDElements
    JTable allTagsTable;        // for tab Elements
    JTable allAttributesForElementTable;    // for tab Attributes
    JTable allEntitiesTable;    // for tab Entities
    
    JToggleButton search;
    
    // combo box used to select the current element for which to display DTDAttributes
    JComboBox elementChooserForAttributes;
    
    // scrollers for the tables above
    JScrollPane elements;
    JScrollPane elChooseScroller;
    JScrollPane entities;
    
    JScrollBar currentScrollBar;
    
    int currentTableRowCount;
    int scrollingConstant;
    
    JTabbedPane tabs;
    
    // DTD structures for elements, attributes and entities
    DTD dtd;
    int selectedRow;
     
    String currentElement;
    
    // a LinkedList of entities for verification when adding a new one
    LinkedList<String> entitiesList;
    
    // storing in memory standart entities
    // as defined by XML
    Vector<String> entityStandart;
    
    // using an Hashtable of "<String element_name, Vector attribute_set>"
    // pairs to keep track of the defined elements and their attributes
    // when editing
    Hashtable<String, Vector<Attribute>> elementsHashtable = null;
    
    // the name of the DTD to operate with
    String dtdName;
    
    // DTDMode - determines if it has to work on an existing DTD file
    int dtdMode;
    boolean isUpdate;
    
    int selectedRows[];
    int copyType = 0;
    Vector<Vector<String>> copyVector;
    Attribute copyAttribute;
    
    public DTDEditorHelpDialog(DTD workDTD, int mode, String name)
    {
        super(ClarkEditor.clarkFrame, true);

        isUpdate = false;
        
        dtd = workDTD;
        dtdMode = mode;
        dtdName = name;
        
        layout = new GridBagLayout();
        
        elementsHashtable = new Hashtable<String, Vector<Attribute>>();
        
        entitiesList = new LinkedList<String>();
        
        // Closing from the window frame does nothing here; the dialog has to be closed another
        // way.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * Key order follows the Hashtable, not insertion order, so find results for attributes come in
     * that order.
     */
    LinkedList<String> getElementsList()
    {
        LinkedList<String> result = new LinkedList<String>();
        
        Enumeration<String> objectSet = elementsHashtable.keys();
        
        while(objectSet.hasMoreElements())
        {
            result.add(objectSet.nextElement());
        }
        
        return result;
    }
    
    void setElement(String element, Vector<Attribute> attributes)
    {
        elementsHashtable.put(element, attributes);
    }
    
    /*for testing the validity of an element content model
     */
    public void validateElementRegExpr(String regEx, int row)
    {
        // An empty content model is not checked at all.
        if (regEx.equals("")) return;
        
        try
        {
            // let's not forget, it always must to start with an opening parenthesis
            PreProcess.preprocessSimple("(" + regEx + ")", DTDImpl.se, true);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    "Error in DTD Construction", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Adds line breaks and indentation to a content model for display. Each level of parenthesis
     * adds two spaces, starting from two.
     */
    public String convertExpression(String input)
    {
        String out="  ";
        char ch;
        int spaces = 1; //2 spaces at all times
        
        for(int j=0;j<input.length();j++)
        {
            ch = input.charAt(j);
            
            //checking for alternate break first...
            if(ch=='|')
            {
                out += "\n";
                out = makeOffset(out, spaces);
            }
            
            //opening parenthesis break
            if(ch=='(')
            {
                spaces += 1;
                out += "(\n";
                out = makeOffset(out, spaces);
            }
            else
            {
                //closing parenthesis break
                if(ch==')')
                {
                    // Closing brackets lower the indent but are not copied into the output.
                    spaces -= 1;
                    out += "\n";
                    out = makeOffset(out, spaces);
                }
                
                //comma instruction break
                if(ch==',')
                {
                    out += ",\n";
                    out = makeOffset(out, spaces);
                }
                else
                {
                    //adding the character to the output digest
                    out += ch;
                }
            }
        }
        //returning the formatted regular expression
        return out;
    }
    
    private String makeOffset(String str, int spaces)
    {
        for(int k=0;k<spaces*2;k++)
        {
            str += " ";
        }
        return str;
    }
    
    /**
     * Helpers are cleared first, while the fields they may use are still set; afterwards the
     * dialog cannot be used again.
     */
    public void clearAll()
    {
        DTDEditorInitialize.clear(this);
        DTDEditorOperations.clear(this);
        
        MyTableM = null;
        
        elementChooserForAttributes = null;
        allTagsTable = null;
        allAttributesForElementTable = null;
        allEntitiesTable = null;
        
        elements = null;
        elChooseScroller = null;
        entities = null;
        currentScrollBar = null;
        
        tabs = null;
        dtd = null;

        entitiesList = null;
        entityStandart = null;
        
        elementsHashtable = null;
        copyVector = null;
    }
}
