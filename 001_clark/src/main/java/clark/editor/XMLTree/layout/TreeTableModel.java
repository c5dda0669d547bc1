package clark.editor.XMLTree.layout;

import clark.dtd.DTD;
import clark.editor.ClarkEditor;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.awt.Color;
import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Table model over four parallel Vectors of equal length: row number from 1, DTD tag, pattern text
 * and an Integer index into colorButs. Rows follow the sorted DTD tag order.
 */
public class TreeTableModel extends AbstractTableModel{
  
  
  private TreeLayoutManager lm;
 
  public JLabel[] colorButs;
  
  // to keep all accessible info
  Vector data[];
 
  private boolean isModified = false;
 
  
  /** default color of the text */
  public static final int DEFAULT_COLOR = 2;
  

/**
 * Reads the patterns into the model (as from the dialog) and sets the
 * <code>editor</code> controls from the attributes of <code>root</code>.
 * @param root
 * @param editor
 */
	protected void readFromDOM(Element root, TreeLayoutEditor editor) {
	  // If the root tag is wrong, this call shows an error and returns, but the editor controls
	  // below are still set from the root attributes.
	  readFromDOM(root, true, null);
    editor.enabledCh.setSelected(root.getAttribute("active").equals("y"));
    editor.keepToolTipCh.setSelected(root.getAttribute("keepTooltip").equals("y"));
    
    String graphLayout = root.getAttribute("graphLay");
    if(graphLayout.length() > 0){
      editor.useGraphSel.setSelected(true);
      editor.graphSel.setSelectedItem(graphLayout);
    } else {
      editor.useGraphSel.setSelected(false);
    }
  }

	/**
	 * Reads all the patterns and loads them into the model. Degrades gracefully
	 * if no data in 'root'.<br>
	 * If <code>treeWarningMessage</code> is null a new buffer is used for the warnings.
	 * @param root
	 * @param fromDialog
	 *          if true, then only patterns are read and a pop-up message is shown
	 *          when no data is found; otherwise the layout manager is updated too.
	 */
  public void readFromDOM(Element root, boolean fromDialog, StringBuffer treeWarningMessage) {
    
    if(!root.getTagName().equals("treelayout")){
      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
          "This file does not contain valid DTD Tree Layout document!", 
          "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // From here on treeWarningMessage is never null.
    if(treeWarningMessage == null) treeWarningMessage = new StringBuffer();
   
    LinkedList ll = MainXPath.processXPath("pattern", root);
    // With no pattern elements the model is not cleared, and outside the dialog the layout manager
    // is left as it was.
    if(ll.size() == 0){
      String warningMessage = "The DTD tree layout is missing. It is set to default.\n";
      if(fromDialog){
        JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, 
            "No Tree Layout data found in file!", "No Data", JOptionPane.WARNING_MESSAGE);
       } else {
         treeWarningMessage.append(warningMessage); 
       }
       return;
    }
    
    // clean everything
    Integer defCol = new Integer(DEFAULT_COLOR);
    // Clearing happens only once at least one pattern exists. Tags absent from the file end with
    // an empty pattern and the default colour.
    for (int i =0; i < data[0].size(); i++){
      data[2].setElementAt("", i);
      data[3].setElementAt(defCol, i);
    }
    
    ListIterator it = ll.listIterator();
    String tag, pattern;
    Element el;
    while(it.hasNext()){
      el = (Element) it.next();
      tag = el.getAttribute("tag");
      // Pattern elements with a blank tag are ignored.
      if(tag.trim().length() == 0) continue;

      Integer colIndex = defCol;
      try{
        // A missing, non-numeric or out-of-range col falls back to DEFAULT_COLOR. The bound 12
        // matches colorButs.length.
        int cInd = Integer.parseInt(el.getAttribute("col"));
        if(cInd >= 0 && cInd < 12) 
           colIndex = new Integer(cInd);
       } catch(Exception rrr){}
      
      if(el.getFirstChild() == null){
        pattern = "";
      } else {
      // Only the first child node is taken; produceDOM writes the pattern as a single text node.
      pattern = el.getFirstChild().getNodeValue();
      }
      // save it
      updateRecord(tag, pattern, colIndex);
     } // end of list traversal
    
    // outside the dialog the layout manager is updated right away
    if(!fromDialog){
      // Patterns are pushed to the layout manager first, then the enabled, tooltip and graph
      // layout settings.
      updateLayout(treeWarningMessage);
      lm.setEnabled(root.getAttribute("active").equals("y"));
      lm.setOriginalToolTip(root.getAttribute("keepTooltip").equals("y"));
      if(root.getAttribute("graphLay").length() > 0) lm.setGraphLayout(root.getAttribute("graphLay"));
      else lm.setGraphLayout(null);
    }
  }
  
  /**
   * Only the first row whose tag matches is updated. Tags not in the DTD are dropped silently.
   * Only a match marks the model modified.
   */
  private void updateRecord(String tag, String pattern, Integer colIndex){
    for (int i = 0; i < data[1].size(); i++) {
      if(tag.equals(data[1].get(i))){
        data[2].setElementAt(pattern, i);
        data[3].setElementAt(colIndex, i);
        isModified = true;
        return;
      } 
    }
  }
  
  public TreeTableModel(String dtdName, TreeLayoutManager layout){
    this(Memory.getMemory().getDTD(dtdName),layout);
  }
  
  /**
   * One row per DTD tag. Pattern and colour come from the layout manager when it knows the tag;
   * otherwise the row gets "" and DEFAULT_COLOR.
   */
  public TreeTableModel(DTD dtd, TreeLayoutManager layout){
    lm = layout;
    // initialize color combos
    colorButs = new JLabel[12];
    colorButs[0] = new JLabel("White"); colorButs[0].setBackground(Color.white); colorButs[0].setForeground(Color.black);
    colorButs[1] = new JLabel("Green"); colorButs[1].setBackground(Color.green); colorButs[1].setForeground(Color.black);
    colorButs[2] = new JLabel("Blue"); colorButs[2].setBackground(Color.blue); colorButs[2].setForeground(Color.black);
    colorButs[3] = new JLabel("Red"); colorButs[3].setBackground(Color.red); colorButs[3].setForeground(Color.black);
    colorButs[4] = new JLabel("Black"); colorButs[4].setBackground(Color.black); colorButs[4].setForeground(Color.white);
    colorButs[5] = new JLabel("Gray"); colorButs[5].setBackground(Color.gray); colorButs[5].setForeground(Color.black);
    colorButs[6] = new JLabel("Light Gray"); colorButs[6].setBackground(Color.lightGray); colorButs[6].setForeground(Color.black);
    colorButs[7] = new JLabel("Cyan"); colorButs[7].setBackground(Color.cyan); colorButs[7].setForeground(Color.black);
    colorButs[8] = new JLabel("Yellow"); colorButs[8].setBackground(Color.yellow); colorButs[8].setForeground(Color.black);
    colorButs[9] = new JLabel("Orange"); colorButs[9].setBackground(Color.orange); colorButs[9].setForeground(Color.black);
    colorButs[10] = new JLabel("Pink"); colorButs[10].setBackground(Color.pink); colorButs[10].setForeground(Color.black);
    colorButs[11] = new JLabel("Magenta"); colorButs[11].setBackground(Color.magenta); colorButs[11].setForeground(Color.black);
    
  data = new Vector[4];
  data[0] = new Vector();
  data[1] = new Vector();
  data[2] = new Vector();
  data[3] = new Vector();

  int counter = 0;
  ListIterator it = dtd.getAllTagsSorted().listIterator();
  Object tagObj = null;
  String tag, pattern;
  int index, colIndex;
  while(it.hasNext()){
    tagObj = it.next();
    tag = tagObj.toString();
    counter++;
    data[0].add(new Integer(counter));
    data[1].add(tag);
    
    index = layout.getIndex(tag);
    
    // 2 must stay equal to DEFAULT_COLOR.
    pattern = null; colIndex = 2; //default
    if(index != -1){
      pattern = layout.getPattern(index);
      colIndex = layout.getColorIndex(index);
    }
    
    if(pattern == null) pattern = "";
    data[2].add(pattern);
    data[3].add(new Integer(colIndex));
  }
  }
  
  public int getRowCount(){
    return data[0].size();
  }
  
  public int  getColumnCount(){
    return 4;
  }
  
  
  public Object getValueAt(int row, int column){
    if(column == 3){
      // The stored Integer is mapped to the shared JLabel in colorButs, so every row with the same
      // colour returns the same label instance.
      return colorButs[((Integer) data[3].get(row)).intValue()];
    }
    return data[column].get(row);
  }
  
  public Class getColumnClass(int c){
    if(c == 3){
      return JLabel.class;
    }
    // assumes the first row exists
   return getValueAt(0,c).getClass();
  }
  
  public String getColumnName(int column){
    switch(column){
    case 0 : return "No";
    case 1 : return "Element";
    case 2 : return "Pattern";
    }
  return "Color";
  }
  
  public void setValueAt(Object aValue, int row, int column){
    if(column == 3){
      // The table hands back a JLabel; it is stored as its colorButs index. Any other column
      // reaching the else branch is the pattern column, because only columns 2 and 3 are editable.
      data[3].setElementAt(getColorIndex((JLabel)aValue), row);
    }else{
    data[2].setElementAt(aValue, row);
    fireTableCellUpdated(row, column);
    }  
  isModified = true;
  }
  
  public boolean isCellEditable(int row, int column){
    // Row number and tag are read-only.
    return (column > 1);
  }
  
  public JComboBox getEditor(){
    JComboBox comb = new JComboBox();
    for (int i = 0; i < colorButs.length; i++){
      comb.addItem(colorButs[i]);
    }
    // For a selected entry, the label's foreground and background are swapped. For example, Blue
    // (black on blue) shows as blue text on black.
    DefaultListCellRenderer rend = new DefaultListCellRenderer(){
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus){
      Component comp = super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
      
        setEnabled(true);
        if(value instanceof JLabel){
          JLabel lab = (JLabel) value;
        setText(lab.getText());
        if(isSelected){
          setForeground(lab.getBackground());
          setBackground(lab.getForeground());
        }else{
          setForeground(lab.getForeground());
          setBackground(lab.getBackground());
        }
        }
        return comp;
      }
    };
    comb.setRenderer(rend);
    return comb;
  }
  
  private Integer getColorIndex(JLabel l){
    for (int i = 0; i < colorButs.length; i++){
      // JLabel does not override equals, so this is an identity match; only the instances in
      // colorButs map back to an index.
      if(l.equals(colorButs[i])) return new Integer(i);
    }
    return null;
  }
  
  public boolean isDataModified(){
    return isModified;
  }
  
  /**
   * Fills up the tree layout manager with the data that is currently in model.
   * FALSE is returned only if a pattern fails to parse and <code>warnings</code> is null.<br>
   * A pop up message is shown for fatal errors (no warnings). 
   */
  public boolean updateLayout(StringBuffer warnings){
    // With no edits since loading, the layout manager keeps its current contents.
    if(!isModified) return true;
    // first go trough all patterns
    Hashtable buffer = new Hashtable();
    LinkedList pattern;
    String patternStr;
    for (int i = 0; i < data[2].size(); i++) {
      patternStr = (String) data[2].get(i);
      // Blank patterns are never parsed.
      if(patternStr == null || patternStr.trim().length() == 0) continue;
      try{
      pattern = TreeLayoutManager.parsePattern(patternStr, i);
      if(pattern != null) buffer.put(data[1].get(i), pattern);
      } catch (Exception e){
        if(warnings == null){
          JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, e.getMessage(), "Fatal Pattern Error", JOptionPane.ERROR_MESSAGE);
          // Without a warnings buffer, the first bad pattern aborts before clearAll, so the layout
          // manager keeps its previous contents.
          return false;
        }
        // With a buffer, the bad pattern is dropped. The row can still be added below if its
        // colour is not the default.
        warnings.append(e.getMessage()+"\n");
        }
      }
      
    // Cleared only after every pattern has been parsed.
    lm.clearAll();
    String tag; Integer col;
    for (int i = 0; i < data[0].size(); i++) {
      tag = (String) data[1].get(i);
      col = (Integer) data[3].get(i);
      pattern = (LinkedList) buffer.get(tag);
      patternStr = null;
      if(pattern != null) patternStr = (String) data[2].get(i);
      // A tag is registered when its pattern parsed or its colour differs from the default. The
      // pattern text is stored only alongside a parsed pattern.
      if(pattern != null || col.intValue() != DEFAULT_COLOR){
        int index = lm.addName(tag); 
        lm.putColor(index, col);
        lm.putPattern(index, pattern);
        lm.putString(index, patternStr);
      }
    }
    
    return true;
  }
  
  public Vector [] getData(){
    return data;
  }
  
  public Element produceDOM(Document doc){
    return produceDOM(doc,true);
  }
  
  /**
   * Adds to the <i>doc</i> (if root element does not exist) a tree layout element
   * and populates it with data in the sorted DTD tag order.
   * @param doc DOM document.
   * @param fromDialog if true no enabled, tooltip and graph layout info will be added
   * @return reference to the tree layout element
   */
  public Element produceDOM(Document doc, boolean fromDialog){
    Element root = doc.createElement("treelayout");
    // If the document already has a root element, the new element stays detached; the caller must
    // insert the returned element.
    if(doc.getDocumentElement() == null) doc.appendChild(root);
    
    // layout settings are written only when not called from the dialog
    if(!fromDialog){
      root.setAttribute("active", lm.isEnabled() ? "y": "n");
      root.setAttribute("keepTooltip", lm.isOriginalToolTip() ? "y":"n");
      if(lm.getGraphLayout() != null){  
        root.setAttribute("graphLay", lm.getGraphLayout());
      }
    }
    String tag, patt;
    Integer col;
    for (int i = 0; i < data[0].size(); i++) {
      tag = (String) data[1].get(i);
      col = (Integer) data[3].get(i);
      patt = (String) data[2].get(i);
      if(patt == null) patt = "";
      if(col == null) col = new Integer(DEFAULT_COLOR);
      // we do not copy useless tags into the DOM
      if(patt.trim().length() == 0 && col.intValue() == DEFAULT_COLOR) continue;
      
      Element el = doc.createElement("pattern");
      el.setAttribute("tag", tag);
      el.setAttribute("col", col.toString());
      el.appendChild(doc.createTextNode(patt));
      root.appendChild(el);
      }
    
    return root;
  }
}
