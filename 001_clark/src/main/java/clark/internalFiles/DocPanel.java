/*
 * Shows a titled panel with a list of chosen document names and three buttons that edit it. "Add
 * Documents" opens a FileManagerDialog and appends each picked document, as a joined
 * corpus-and-document name, unless it is already listed. "Remove Documents" drops the highlighted
 * rows, and "Clear All" empties the list. The Vector model is the single source of truth: after
 * every change it is pushed into the JList again, and useWhat hands callers a copy of it.
 */
package clark.internalFiles;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DocPanel extends JPanel implements ActionListener {
    private JList selected;
    private Vector model;

    private Dialog parent;

    /**
     * When non-null, this set is forwarded to FileManagerDialog through its three-argument
     * constructor.
     */
    private HashSet futureFiles=null;

    public DocPanel(Dialog parent, HashSet futureFiles,
                    LinkedList files){
      // Delegating first builds the buttons and the JList, which must exist before setListData can
      // run below.
      this(parent);
      this.futureFiles=futureFiles;
      model = new Vector(files);
      selected.setListData(model);
    }


    public DocPanel(Dialog parent) {
        super(new BorderLayout());

        this.parent = parent;

        add(new JLabel("Selected Documents:"),BorderLayout.NORTH);

        JPanel buttons = new JPanel(new GridLayout(3, 1, 10, 10));

        JButton addButton = new JButton("Add Documents");
        addButton.addActionListener(this);
        buttons.add(addButton);

        JButton remButton = new JButton("Remove Documents");
        remButton.addActionListener(this);
        buttons.add(remButton);

        JButton clrButton = new JButton("Clear All");
        clrButton.addActionListener(this);
        buttons.add(clrButton);

        JPanel tempPanel = new JPanel();
        tempPanel.add(buttons);
        add(tempPanel, BorderLayout.EAST);

        model = new Vector();

        selected = new JList();

        add(new JScrollPane(selected), BorderLayout.CENTER);

        setBorder(BorderFactory.createTitledBorder("Internal Documents"));
    }

    public LinkedList useWhat() {
        return new LinkedList(model);
    }

    public void actionPerformed(ActionEvent e) {
      if(e.getActionCommand().equals("Add Documents")){
        FileManagerDialog fileManager;
        if(futureFiles!=null)
          fileManager =
            new FileManagerDialog(6,
                                  104,futureFiles);
        else
          fileManager =
            new FileManagerDialog(6,
                                  104);
        fileManager.setVisible(true);
        // Read back after the dialog has been shown, to collect what the user picked.
        fileManager.setChosenEntries(false);
        String[] corpusNames = fileManager.getChosenCorpuses();
        String[] docNames    = fileManager.getChosenDocs();
        // A cancelled or empty choice leaves the list unchanged.
        if(docNames == null || docNames.length == 0)
          return;
        boolean nonExistingDocuments = false;
        // With no corpus names, the document names are used as they are; otherwise corpusNames[i]
        // is paired with docNames[i], so both arrays are expected to have the same order and
        // length.
        if(corpusNames == null || corpusNames.length == 0)
          nonExistingDocuments = true;
        for(int i=0;i<docNames.length;i++){
          String corpusAndDocName;
          if(nonExistingDocuments)
            corpusAndDocName = docNames[i];
          else
            corpusAndDocName = 
              DocumentUtils.unifyCorpusAndDoc(corpusNames[i],docNames[i]);
          // indexOf uses equals, so a name already present is skipped and the list holds no
          // duplicates.
          if(model.indexOf(corpusAndDocName)==-1)
            model.add(corpusAndDocName);
        }
        selected.setListData(model);
      }
      else{ if(e.getActionCommand().equals("Remove Documents")){
        int[] inds = selected.getSelectedIndices();
        if(inds == null || inds.length == 0)
            return;
        // Removal runs from the highest index down; with rows 1 and 3 selected, removing 1 first
        // would shift the old row 3 to index 2 and the wrong entry would go.
        for(int i=inds.length-1;i>=0;i--)
            model.remove(inds[i]);
        selected.setListData(model);
      }
      else{ if(e.getActionCommand().equals("Clear All")) {
            model.clear();
            selected.setListData(model);
          }
      }
      }
    }
}
