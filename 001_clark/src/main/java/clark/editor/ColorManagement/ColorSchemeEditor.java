/*
 * Modal dialog that edits the color schemes held by Memory, working only on cloned copies until OK
 * is pressed. initData copies each stored scheme into three parallel vectors (names, allSchemes,
 * modified) whose indexes match the combo box entries, and currentIndex tracks the scheme shown in
 * the list. The line commands edit the current clone through SmallEditor and flag it as modified.
 * OK calls updateSchemes to write changes back and save once, while Cancel drops the copies.
 */
package clark.editor.ColorManagement;

import clark.common.ClarkDialog;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ColorSchemeEditor extends JDialog implements ActionListener{
   /**
    * Shows the expression texts of the current scheme, one row per rule, in the same order as the
    * rules.
    */
   private JList list;
   private JComboBox all;
   /**
    * allSchemes, names and modified are parallel: index i in each describes the same scheme, which
    * is also entry i of the combo box.
    */
   private Vector allSchemes;
   private Vector names;
   private Vector modified;
   /**
    * -1 means no scheme is shown; every line command returns early in that state.
    */
   private int currentIndex = -1;
   
   public ColorSchemeEditor(JDialog parent){
     super(parent, "Color Scheme Editor", true);
     getContentPane().setLayout(new BorderLayout());
     initData();
     // JComboBox built from a Vector uses that vector as its model's data, so names and the combo
     // box entries stay the same list; New and Remove rely on this.
     all = new JComboBox(names);
     JPanel topPanel = new JPanel(new GridLayout());
     topPanel.add(new JLabel("Color Scheme: "));
     topPanel.add(all);
     getContentPane().add(topPanel, "North");
     list = new JList();
     list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
     // Paints each expression row in its rule's color. The row index equals the rule index because
     // the list data is the scheme's own expression vector.
     DefaultListCellRenderer colorRenderer = new DefaultListCellRenderer(){
       public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
         Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if (currentIndex >= 0){
           ColorScheme cs = (ColorScheme)allSchemes.get(currentIndex);
           setForeground(cs.getColor(index));
         }
         return c;
       }
     };
     list.setCellRenderer(colorRenderer);
     list.setBackground(SysInfo.getInstance().getTextBgColor());
     JScrollPane center = new JScrollPane(list);
     center.setPreferredSize(new Dimension(300, 200));
     getContentPane().add(center, "Center");
     JPanel rightButtons = new JPanel(new GridLayout(4,1,2,2));
     rightButtons.add(new JLabel());
     JButton addBut = new JButton("Add Line");
     addBut.addActionListener(this);
     rightButtons.add(addBut);
     JButton editBut = new JButton("Edit Color");
     editBut.addActionListener(this);
     rightButtons.add(editBut);
     JButton rlBut = new JButton("Remove Line");
     rlBut.addActionListener(this);
     rightButtons.add(rlBut);
     JPanel bufferPanel = new JPanel();
     bufferPanel.add(rightButtons);
     getContentPane().add(bufferPanel, "East");
     JPanel buttons = new JPanel();
     JButton newBut = new JButton("New");
     newBut.addActionListener(this);
     buttons.add(newBut);
     JButton remBut = new JButton("Remove");
     remBut.addActionListener(this);
     buttons.add(remBut);
     buttons.add(new JLabel("      "));
     JButton okBut = new JButton("OK");
     getRootPane().setDefaultButton(okBut);
     okBut.addActionListener(this);
     buttons.add(okBut);
     JButton cancelBut = new JButton("Cancel");
     cancelBut.addActionListener(this);
     buttons.add(cancelBut);
     getContentPane().add(buttons, "South");
     pack();
     setLocationRelativeTo(parent);
     // The listener is attached before the initial selection, so selecting index 0 fires
     // comboBoxChanged and loadScheme fills the list with the first scheme.
     all.addActionListener(this);
     if (names.size() > 0){
       all.setSelectedIndex(0);
       currentIndex = 0;
     }
   }
   /**
    * Clones each stored scheme so that edits made in the dialog leave Memory's schemes untouched
    * until updateSchemes runs.
    */
   private void initData(){
     allSchemes = new Vector();
     names = new Vector();
     modified = new Vector();
     for(String name:Memory.getMemory().getAllColorSchemeNames()){
          names.add(name);
          allSchemes.add(Memory.getMemory().getColorScheme(name).cloneScheme());
          modified.add(new Boolean(false));
          
     }
   }
   /**
    * Removals come first, then write-backs, and the schemes are dumped only once, and only if
    * something changed.
    */
   private void updateSchemes(){
     Vector toBeRemoved = new Vector();
     // A name that Memory still has but the working list lacks was removed in this dialog.
     for(String name:Memory.getMemory().getAllColorSchemeNames()){
        if (names.indexOf(name) == -1) toBeRemoved.add(name);
     }
     boolean needSave = false;
     for(int i=0; i<toBeRemoved.size(); i++){
       
       Memory.getMemory().removeColorScheme((String)toBeRemoved.get(i));
       needSave = true;
     }
     // New schemes start flagged as modified, so they are passed to updateColorScheme along with
     // edited ones.
     for(int i=0; i<names.size(); i++)
       if (((Boolean)modified.get(i)).booleanValue()){
         Memory.getMemory().updateColorScheme((String)names.get(i), (ColorScheme)allSchemes.get(i));
         needSave = true;
       }
     if (needSave) Memory.getMemory().dumpColorSchemes();
   }
   
   private void loadScheme(int index){
     ColorScheme current = (ColorScheme)allSchemes.get(index);
     // Hands the scheme's live expression vector to the list, so the list reflects that scheme's
     // rules.
     list.setListData(current.getAllXPaths());
     currentIndex = index;
   }
   
    public void actionPerformed(ActionEvent e){
        String command = e.getActionCommand();
        // "comboBoxChanged" is the default action command of a JComboBox; it fires on every
        // selection, including the ones made by New.
        if (command.equals("comboBoxChanged")){
          int newSel = ((JComboBox)e.getSource()).getSelectedIndex();
          if (newSel>=0) loadScheme(newSel);
          return;
        }
        if (command.equals("Edit Color")){
         if (currentIndex < 0) return;
         int i = list.getSelectedIndex();
         if (i < 0) return;
         ColorScheme cs = (ColorScheme)allSchemes.get(currentIndex);
         SmallEditor editor = new SmallEditor(this, cs, i);
         if (editor.showDialog()){
           String xpath = editor.getNewText();
           Color color = editor.getNewColor();
           // SmallEditor only checks that the text parses, so the expression is compiled again
           // here and replaces the compiled rule at the same index.
           GeneralNode gn = MainXPath.compile(xpath);
           cs.replaceRecord(i, xpath, gn, color);
           modified.setElementAt(new Boolean(true), currentIndex);
           list.repaint();
         }
         return;
        }
        
        if (command.equals("Add Line")){
          if (currentIndex < 0) return;
          ColorScheme cs = (ColorScheme)allSchemes.get(currentIndex);
          // A null scheme with line -1 makes SmallEditor start with empty text and its default
          // color.
          SmallEditor editor = new SmallEditor(this, null, -1);
          if (editor.showDialog()){
            String xpath = editor.getNewText();
            Color color = editor.getNewColor();
            GeneralNode gn = MainXPath.compile(xpath);
            cs.addRecord(xpath, gn, color);
            modified.setElementAt(new Boolean(true), currentIndex);
            // setListData is called again so the list picks up the added line, and the new last
            // row is then selected.
            list.setListData(cs.getAllXPaths());
            list.setSelectedIndex(cs.getItemsCount()-1);
          }
          return;
        }
        
        if (command.equals("Remove Line")){
          if (currentIndex < 0) return;
          int i = list.getSelectedIndex();
          if (i<0) return;
          if (JOptionPane.showConfirmDialog(this, "Please, confirm removal!", "Confirm Remove", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
          ColorScheme cs = (ColorScheme)allSchemes.get(currentIndex);
          cs.removeRecord(i);
          modified.setElementAt(new Boolean(true), currentIndex);
          list.setListData(cs.getAllXPaths());
          // Keeps a nearby row selected. With 3 lines, removing index 2 leaves a count of 2, so i
          // becomes 1. Removing the only line makes i -1, and then nothing is selected.
          if (i == cs.getItemsCount()) i--;
          if (i >= 0) list.setSelectedIndex(i);
          return;
        }
        
        if (command.equals("New")){
//        ask for a name, check if name is not in use
          String newName =  null;
          // Re-prompts, with the rejected name filled in, until the name is unused. A blank answer
          // or cancel aborts. A name is trimmed before the check, so " dark " collides with an
          // existing "dark".
          do{
            if (newName != null) JOptionPane.showMessageDialog(this, "This name is already in use!\nPlease, enter a new name!", "Invalid Name", JOptionPane.ERROR_MESSAGE);
            ClarkDialog dialog = new ClarkDialog(this, "New Color Scheme");
            newName = dialog.showDialog("Enter a name: ", newName);
            if ((newName == null) || (newName.trim().length() == 0)) return;
            newName = newName.trim();
          } while (names.indexOf(newName)!=-1);
          // Adding to names also adds the combo entry. setSelectedItem then fires comboBoxChanged,
          // which loads the new empty scheme.
          names.add(newName);
          modified.add(new Boolean(true));
          allSchemes.add(new ColorScheme());
          all.setSelectedItem(newName);
          return;
        }
        if (command.equals("Remove")){
          if (names.size() == 0) return;
          int i = all.getSelectedIndex();
          if (i == -1) return;
          if (JOptionPane.showConfirmDialog(this, "Are you sure you want to remove Color Scheme '"+names.get(i) +"'?", "Color Scheme Remove", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
          // removeItemAt also removes the name from names, since names backs the combo model, so
          // only the other two vectors are trimmed here.
          all.removeItemAt(i);
          modified.remove(i);
          allSchemes.remove(i);
          // Re-reads currentIndex from the combo box once the vectors have shrunk. With no schemes left it
          // becomes -1, which disables the line commands.
          currentIndex = all.getSelectedIndex();
          // With no schemes left, the list is cleared, because it still shows the removed scheme's
          // lines.
          if (names.size() == 0) {
        	  all.setSelectedItem(null);
        	  list.setListData(new Vector());
          }
        }
        if (command.equals("Cancel")) {
        	// Nothing is written to Memory, so all edits, new schemes and removals made in this
        	// dialog are discarded.
        	names = null;
        	modified = null;
        	allSchemes = null;
            dispose();
        }

        if (command.equals("OK")) {
            // Changes are written only at this point.
            updateSchemes();
            dispose();
            return;
        }
    }
}
