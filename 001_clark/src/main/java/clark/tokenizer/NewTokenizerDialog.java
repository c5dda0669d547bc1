package clark.tokenizer;

import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.memory.Memory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Support Class for select Dialog
 * @see JDialog
 */
class NewTokenizerDialog extends JDialog
                      implements ActionListener{

    private JCheckBox prim;
    private ClarkTextField name;
    private JComboBox tokers;

	private boolean useCurrent = false;
	private boolean isCancel = false;
	private boolean useCur;
	private String selectTokenizerName;

    /**
     * Costructor
     * @param owner JDialog The parent of this Dialog
     */
    public NewTokenizerDialog(boolean useCur_, String tokenizerName, JDialog owner){
		super(owner,"New Tokenizer",true);
		selectTokenizerName = tokenizerName;
		useCur = useCur_;
		// closing the window cancels, as the Cancel button does
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				isCancel = true;
			}
		});
    }

    /** Get the name of the tokenizer
     * @return The name
     */
    public String getName(){
        return name.getText();
    }

    /** Get father of this tokenizer
     * @return The name's father
     */
    public String getParentTokenizer(){
        return (String)tokers.getSelectedItem();
    }

    /**
     * Get if is primitive
     * @return true if this tokenizer is primitive
     */
    public boolean isPrimitive(){
        return prim.isSelected();
    }

    /**
     * Get if use current tokenizer or create a new tokenizer
     * @return true if use current tokenizer or false create a new tokenizer
     */
    public boolean useCurrent(){
		return useCurrent;
    }

    /**
     * Get if is cancel
     * @return true if is cancel
     */
    public boolean isCancel(){
		return isCancel;
    }

    /**
    * Action performed attached to Buttons and CheckBox
    * @param e ActionEvent from Buttons and CheckBox
    */
    public void actionPerformed(ActionEvent e){
        if(e.getActionCommand().equals("Primitive")){
			// Primitive tokenizers have no parent, so the parent list is switched off while the
			// box is ticked.
			if(tokers.isEnabled())
				tokers.setEnabled(false);
			else
				tokers.setEnabled(true);
			pack();
			return;
		}

		if(e.getActionCommand().equals("Use current")){
			if(testcor(name.getText())){
				// The flag is set only when the name passes the check; a refused name leaves the
				// dialog open.
				useCurrent = true;
				dispose();
			}
			return;
		}

        if(e.getActionCommand().equals("OK")){
			if(testcor(name.getText()))
				dispose();
			return;
		}

        if(e.getActionCommand().equals("Cancel")){
			isCancel = true;
			dispose();
			return;
		}
    }

	/**
	 * Shows an error box and returns false on the first failed rule, so only one message appears
	 * per check.
	 */
	public static boolean testcor(String name){
		// Names shorter than two characters after trimming are refused, blank names included.
		if(name.trim().length()<2){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
			"Tokenizer name must have at least two letters.",
			"ERROR!", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The two reserved bracketed names are refused; the comparison is on the trimmed name and
		// is case sensitive.
		if(name.trim().equals(NOTokenizer.NO_TOKENIZER_NAME) ||
			name.trim().equals("[DTDTokenizer]")){
			JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
			"This name is forbidden by the System",
			"ERROR!", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		for(String tok: Memory.getMemory().getTokenizersNames()){
			// The duplicate check ignores case but compares the untrimmed name, so a name with
			// extra spaces passes.
			if(tok.equalsIgnoreCase(name)){
				JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
				"Tokenizer already exists!",
				"ERROR!", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

    /**
     * Show method
     * @param visible boolean. If false the dialog is haiden
     */
    public void setVisible(boolean visible){

        // Hiding only hides; every control is built when the dialog is shown, so showing it again
        // builds them a second time.
        if(!visible){
            super.setVisible(false);
            return;
        }

        getContentPane().setLayout(new BorderLayout());

        JPanel tpanel = new JPanel(new FlowLayout());
        JLabel tlab = new JLabel("  Name  : ");
        tpanel.add(tlab);
        name = new ClarkTextField();
        name.setPreferredSize(new Dimension(200,18));
        tpanel.add(name);
        getContentPane().add("North",tpanel);

        JPanel cpanel = new JPanel(new GridLayout(2,1));
        JPanel chp = new JPanel(new FlowLayout());
        prim = new JCheckBox("Primitive");
        prim.addActionListener(this);
        chp.add(prim);
        cpanel.add(chp);

        tokers = new JComboBox();
        LinkedList<String> data = new LinkedList<String>();

		// insertElementInList is used to build the list before the combo box is filled from it.
		for(String key: Memory.getMemory().getTokenizersNames())
			DTDImpl.insertElementInList(data, key);

        while(data.size()!=0)
           tokers.addItem(data.removeFirst());

		// Preselects the parent of the given tokenizer, only when that tokenizer exists and is not
		// primitive.
		if(selectTokenizerName!=null &&
		   Memory.getMemory().getTokenizer(selectTokenizerName).isPrimitive() == false){
			tokers.setSelectedItem(Memory.getMemory().getTokenizer(selectTokenizerName)
								.getParent()
								.getName());
		}

        tokers.setPreferredSize(new Dimension(200,18));

        JPanel ch = new JPanel(new FlowLayout());
        ch.add(new JLabel("Parent : "));
        ch.add(tokers);

        cpanel.add(ch);

        getContentPane().add("Center",cpanel);

        JPanel dpanel = new JPanel(new FlowLayout());

        // The Use current button appears only when the dialog was created with useCur true.
        if(useCur){
	        JButton butcur = new JButton("Use current");
	        butcur.addActionListener(this);
    	    dpanel.add(butcur);
		}


        JButton butok = new JButton("OK");
		// Enter triggers OK, which still runs the name check.
		getRootPane().setDefaultButton(butok);
		butok.addActionListener(this);
        dpanel.add(butok);


        JButton butcan = new JButton("Cancel");
        butcan.addActionListener(this);
        dpanel.add(butcan);

        getContentPane().add("South",dpanel);

        pack();
        setLocationRelativeTo(getOwner());
        super.setVisible(true);
    }

}
