/*
 * Modal dialog that edits the list of sync rules kept in syncrule.dat in the working directory.
 * When it is opened with a document index, it can also assign a chosen subset of those rules to
 * that document in the shared SyncManager. The constructor loads the file into the rules vector
 * before building the table, so the table starts from the saved rules. On Done, the file is
 * written and every document's assigned rules are brought in line only if something changed;
 * Cancel just closes.
 */
package clark.editor.synchronize;

import clark.common.ClarkDialog;
import clark.dom.impl.DOMFactory;
import clark.editor.ClarkEditor;
import clark.loader.DOMPrinter;
import clark.loader.Loader;
import clark.memory.Memory;
import clark.xpath.MainXPath;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncManagerDialog extends JDialog implements ActionListener{
  
  /**
   * Rules in display order. Edit and Remove use table row numbers as indexes into this vector, so
   * row i and element i must be the same rule.
   */
  private Vector rules;
  public static final String rulesFile = "syncrule.dat";
  private Long docIndex;
  private SyncTableModel model;
  private JTable theTable;
  private boolean isModified = false;
  
  public SyncManagerDialog(Long docInd) {
    super(ClarkEditor.clarkFrame, "Sync Manager", true);
    rules = new Vector();
    docIndex = docInd;
    loadRules();
    initDialog();
  }
  
  private void initDialog(){
    getContentPane().setLayout(new BorderLayout());
    
    // One flag per rule, true when a rule with the same name is already assigned to this document.
    // Matching is by name because loadRules builds new rule objects each time the dialog opens.
    // Without a document index the flags keep their default false.
    boolean [] flags = new boolean[rules.size()];
    if(docIndex != null){
      Arrays.fill(flags, false);
      SyncRule[] oldRules = Memory.getMemory().sync.getRulesFor(docIndex);
      if(oldRules != null){
        for (int i = 0; i < flags.length; i++) {
          SyncRule rule = (SyncRule) rules.get(i);
          for (int k = 0; k < oldRules.length; k++) {
            if(oldRules[k].getName().equals(rule.getName())){
              flags[i] = true;
              break;
            }
          }
        }
      }
    }
    model = new SyncTableModel(rules, (docIndex != null), flags);
    
    theTable = new JTable(model);
    if(docIndex != null){
      theTable.getColumnModel().getColumn(0).setMaxWidth(60);
    }
    getContentPane().add(new JScrollPane(theTable), BorderLayout.CENTER);
    
    JPanel buttons = new JPanel();
    
    
    if(docIndex != null){
      JButton activateBut = new JButton("Assign Rules");
      activateBut.addActionListener(this);
      buttons.add(activateBut);
    }
    
    JButton doneBut = new JButton("Done");
    doneBut.addActionListener(this);
    buttons.add(doneBut);
   
    JButton cancelBut = new JButton("Cancel");
    cancelBut.addActionListener(this);
    buttons.add(cancelBut);
    
    getContentPane().add(buttons, BorderLayout.SOUTH);
    
    JPanel rightButtons = new JPanel(new GridLayout(3, 1, 2, 2));
        JButton newBut = new JButton("New");
        newBut.addActionListener(this);
        rightButtons.add(newBut);
        JButton editBut = new JButton("Edit");
        editBut.addActionListener(this);
        rightButtons.add(editBut);
        JButton removeBut = new JButton("Remove");
        removeBut.addActionListener(this);
        rightButtons.add(removeBut);
    JPanel bufferPanel = new JPanel();
    bufferPanel.add(rightButtons);
    getContentPane().add(bufferPanel, BorderLayout.EAST);
    setSize(450,250);
    setLocationRelativeTo(getOwner());
  }

  /**
   * Dispatches on the action command, which for these JButtons is their label text, so renaming a
   * button also means changing the matching string here.
   */
  public void actionPerformed(ActionEvent e){
    if(e.getActionCommand().equals("New")){
      ClarkDialog dialog = new ClarkDialog(this,"Rule Name");
      String name = dialog.showDialog("Please, enter a rule name :");
      if(name == null || name.trim().length() == 0) return;
      SyncRuleEditor editor = new SyncRuleEditor(this, name.trim());
      editor.setVisible(true);
      if(editor.getResultRule() != null){
        rules.add(editor.getResultRule());
        // Passes the new rule's index so the model adds its row at the same position the rule
        // holds in the vector.
        model.addRow(rules.size()-1);
      }
      isModified = true;
      return;
    }
    
    if(e.getActionCommand().equals("Edit")){
      int row = theTable.getSelectedRow();
      if(row == -1) return;
      SyncRule rule = (SyncRule)rules.get(row);
      SyncRuleEditor editor = new SyncRuleEditor(this, rule, rule.getName());
      editor.setVisible(true);
      SyncRule newRule = editor.getResultRule();
      // A cancelled or unchanged edit leaves the rule alone. Otherwise migrateTo updates the
      // existing object in place, so its position in the vector and table does not change.
      if(newRule != null && !newRule.equals(rule)){
        rule.migrateTo(newRule);
        isModified = true;
      }
      return;
    }
    
    if(e.getActionCommand().equals("Remove")){
      int [] inds = theTable.getSelectedRows();
      if(inds == null || inds.length == 0) return;
      // Walks the selected rows from last to first so each removal does not shift rows still to be
      // removed. For example, with rows 1 and 3 selected, removing 1 first would move the old row
      // 3 to index 2.
      for (int i = inds.length-1; i >= 0 ; i--) {
        rules.remove(inds[i]);
        model.removeRow(inds[i]);
        isModified = true;
      }
      return;
    }
    
    if(e.getActionCommand().equals("Cancel")){
      dispose();
      return;
    }
    
    if(e.getActionCommand().equals("Done")){
      if(isModified) { 
        // The save comes first. If it fails, only an error is shown, and the memory update and
        // dispose still happen.
        saveRules(); 
        updateRulesInMemory(); }
      dispose();
      return;
    }
    if(e.getActionCommand().equals("Assign Rules")){
      SyncManager syncManager = Memory.getMemory().sync;
      Vector newRules = model.getSelectedRules();
      // A null result counts as no rule selected. The document's entry is removed, with a notice
      // only if it had rules before.
      if(newRules == null){
        if(syncManager.getRulesFor(docIndex) != null){
          JOptionPane.showMessageDialog(this, "All rules for '" + 
          Memory.getMemory().getDocumentDescription(docIndex) + "' are disabled!");
        }
        syncManager.removeRulesFor(docIndex);
       } else {
      SyncRule[] newSet = new SyncRule[newRules.size()]; 
      Vector badRules = new Vector();
      Vector badRulesDocs = new Vector();
      for (int i = 0; i < newSet.length; i++) {
        newSet[i] = (SyncRule) newRules.get(i);
        // A null getDoc() marks a rule whose referenced document is not available. Such a rule is
        // still assigned, but SyncManager skips it until getDoc() returns a value, which is why
        // the warning lists getCorpusAndRefDoc for each one.
        if(newSet[i].getDoc() == null){
          badRules.add(newSet[i]);
          badRulesDocs.add(newSet[i].getCorpusAndRefDoc());
        }
      }
      if(badRules.size() > 0){
        JOptionPane.showMessageDialog(this, 
          "The following rule(s) : " + badRules + "\n" + 
          "require the following document(s) : " + badRulesDocs + "\n" +
          "to be loaded in the editor." + "\n" +
          "The rule(s) will not work properly until the document(s) is/are not loaded!", 
          "Document(s) Required", JOptionPane.WARNING_MESSAGE);
      }
      // Replaces the document's whole rule array, so unchecked rules are dropped.
      syncManager.setRulesFor(docIndex, newSet);
      JOptionPane.showMessageDialog(this, "The following rules : " +
      newRules + " are enabled for document" + "\n" +
      " '" + Memory.getMemory().getDocumentDescription(docIndex) + "'!");
     }
    return;
  }

  }
  
  private void loadRules(){
    File inFile = new File(rulesFile);
    // A missing or unreadable file leaves the rule list empty without any message.
    if(!inFile.exists()) return;
    Document doc = null;
    try{
    doc = Loader.loadDocumentAux(rulesFile, null, (short) 1, false);
    } catch(Exception ex) { return; }
    LinkedList ruleNodes = MainXPath.processXPath("/rule", doc.getDocumentElement());
    ListIterator it = ruleNodes.listIterator();
    Element el;
    String rName,rPatt,rRestr,rRefDoc;
    while(it.hasNext()){
      el = (Element) it.next();
      rName = el.getAttribute("name").trim();
      rPatt = el.getAttribute("pattern").trim();
      rRestr = el.getAttribute("restriction").trim();
      rRefDoc = el.getAttribute("refDoc").trim();
      // Entries with any blank attribute are skipped, and a rule whose constructor throws is
      // dropped silently, so the list can be shorter than the file.
      if(rName.length() == 0 || rPatt.length() == 0 ||
         rRestr.length() == 0 || rRefDoc.length() == 0) continue;
      try{
        rules.add(new SyncRule(rName, rPatt, rRestr, rRefDoc));
      }catch(Exception e){}
    } // end of nodes traversal
  }
  
  /**
   * Brings every loaded document's assigned rules in line with the edited list, matching by name.
   * Rules whose name is gone are dropped, and changed ones are migrated in place. With duplicate
   * names, the later rule wins in the map.
   */
  private void updateRulesInMemory(){
    // hashtable for easy reference
    HashMap buffer = new HashMap(rules.size());
    for (int i = 0; i < rules.size(); i++) {
      SyncRule rule = (SyncRule) rules.get(i);
      buffer.put(rule.getName(), rule);
    }
    // updating global memory data
    SyncManager syncManager = Memory.getMemory().sync;
    Enumeration en = Memory.getMemory().getDocumentKeys();
    SyncRule newRule;
    while(en.hasMoreElements()){
      Long docInd = (Long) en.nextElement();
      SyncRule [] tempRules =  syncManager.getRulesFor(docInd);
      if(tempRules == null) continue;
      Vector tempSet = new Vector();
      for (int i = 0; i < tempRules.length; i++) {
        newRule = (SyncRule) buffer.get(tempRules[i].getName());
        if(newRule != null){
          tempSet.add(tempRules[i]);
          if(!newRule.equals(tempRules[i])){
            tempRules[i].migrateTo(newRule);
          }
        }
      }// end of syncrules for specified doc
      // check if the new list is smaller than the old one
      if(tempSet.size() < tempRules.length){
        // A document left with no rules loses its entry entirely, so processSelectEvent returns
        // early for it.
        if(tempSet.size() == 0){ 
          syncManager.removeRulesFor(docInd);
          continue;
          }
        // For example, a document holding A, B and C after B was removed gets a new two-element
        // array holding A and C.
        SyncRule [] newRecord = new SyncRule[tempSet.size()];
        for (int i = 0; i < tempSet.size(); i++) {
          newRecord[i] = (SyncRule) tempSet.get(i);
        }
        syncManager.setRulesFor(docInd, newRecord);
      }
    }
    
  }
  
  /**
   * Writes a syncRules root with one rule element per rule, using the same four attribute names
   * loadRules reads back, so renaming one means changing both.
   */
  private void saveRules(){
    Document doc = DOMFactory.getEmptyDocument(null);
    Element el = doc.createElement("syncRules");
    doc.appendChild(el);
    for (int i = 0; i < rules.size(); i++) {
      SyncRule rule = (SyncRule) rules.get(i);
      Element ruleNode = doc.createElement("rule");
      el.appendChild(ruleNode);
      ruleNode.setAttribute("name", rule.getName());
      ruleNode.setAttribute("pattern", rule.getPattern());
      ruleNode.setAttribute("restriction", rule.getRestriction());
      ruleNode.setAttribute("refDoc", rule.getCorpusAndRefDoc());
    }
    try{
    new DOMPrinter().printDOM(el, rulesFile, null, null, (short) 1, true);
    } catch (Exception e){
      JOptionPane.showMessageDialog(this, "The system was unable to save the current rules." + e.getMessage(), 
      "Rules Not Saved", JOptionPane.ERROR_MESSAGE);
    }
  }
}
