/*
 * Shows a modal dialog with a combo box of choices for a Constrainer, and forwards every button
 * press to that owner as an action event; combo selection changes go to it too outside validate
 * mode. The constructor builds the layout through arrangeDialog and then positions the dialog.
 * setDialogData refills the same dialog with new data and rebuilds the buttons only when the mode
 * changes. An exec mode of 200 counts as validating and is stored as a "(v)" title suffix, which
 * setDialogData later reads back to detect a mode switch.
 */
package clark.constraints;

import clark.editor.ClarkEditor;
import clark.editor.XMLTree.XMLTree;
import clark.info.SysInfo;
import clark.tokenizer.Toke;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.w3c.dom.Node;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConstraintsChoiceDialog extends JDialog implements WindowListener{

	// Receives the events of all buttons, of the combo box when not validating, and of closing the
	// window.
	private Constrainer owner;

	public JComboBox choicesBox;
	public JButton  nextButton;

	/** constructor */
	public ConstraintsChoiceDialog(Constrainer theOwner, Object[] newData,
								   String title, Object lastSelected, ValueConstraint vc,
								   boolean isGlobalTarget) {
		super(ClarkEditor.clarkFrame, "", true);
		owner = theOwner;

		boolean isValidating = vc.getExecMode() == 200;
		// The mode is stored only in the title suffix, so later calls to setDialogData compare
		// against it instead of a separate field.
		setTitle(title + (isValidating ? "(v)" : "(i)"));

		choicesBox = new JComboBox(newData);
		choicesBox.setFont(SysInfo.getInstance().getFieldFont());
		choicesBox.setBackground(Color.white);
		choicesBox.setMaximumRowCount(10);
		if(lastSelected != null) {
			// findItemIndex falls back to 0 when nothing matches, so the first item is selected
			// then.
			choicesBox.setSelectedIndex(findItemIndex(newData, lastSelected));  // try to remember last selection
		}
		if(! isValidating){
			choicesBox.addActionListener(owner);    // when choice changes, the constraints structure changes
		}

		choicesBox.setRenderer(new ConstListener(this));

		getContentPane().setLayout(new GridLayout(5, 1, 2, 2));
		// arrangeDialog ends with pack(), so getWidth() in the positioning code below already
		// holds the final width.
		arrangeDialog(isValidating, isGlobalTarget);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(this);

		Point dialogLocation = null;
		if(SysInfo.getInstance().isShowingTextArea()) {
			dialogLocation = ClarkEditor.getDesktop().getActiveFrame().getLocationOnScreen();
			// Places the dialog its own width to the left of the active frame and 20 pixels lower:
			// a frame at (500,100) and a width of 200 give (300,120).
			dialogLocation.setLocation( (int)dialogLocation.getX() - getWidth(), (int)dialogLocation.getY() + 20);
		}else {
			XMLTree tree = ClarkEditor.clarkFrame.treeDesktop.getActiveTree();
			Point parentLoc = tree.getParentFrame().getLocationOnScreen();
			dialogLocation = new Point(parentLoc.x + 100, parentLoc.y + 50);
			// Keeps the right edge inside the tree's frame: a frame at x 0 with width 250 and a
			// dialog of width 200 move x from 100 to max(0, 50) = 50.
			if (dialogLocation.x + getWidth() > parentLoc.x + tree.getParentFrame().getWidth()) {
				dialogLocation.x = Math.max(0, parentLoc.x + tree.getParentFrame().getWidth() - getWidth());
			}
		}
		if(dialogLocation != null){
			setLocation( dialogLocation);
		}
	}

	// Five grid rows: Close, Next, then OK and Set Other Item, or Insert and a label, and finally
	// the shared combo box.
	private void arrangeDialog(boolean isValidating, boolean isGlobalTarget) {

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(owner);
		getContentPane().add(closeButton);

		nextButton = new JButton();

		if (isGlobalTarget) {
			nextButton.setText("Next Target");
		} else {
			nextButton.setText("Next Constraint");
		}
		nextButton.addActionListener(owner);
		getContentPane().add(nextButton);

		if (!isValidating) {             // insert or view mode
			JButton okButton = new JButton("OK");
			okButton.addActionListener(owner);
			okButton.setDefaultCapable(true);
			getContentPane().add(okButton);

			JButton otherButton = new JButton("Set Other Item");
			otherButton.addActionListener(owner);
			getContentPane().add(otherButton);

			getRootPane().setDefaultButton(okButton);  // OK -> default button

		} else {                         // validate mode
			JButton okButton = new JButton("Insert");
			// Insert sends the "OK" command, so the owner handles it the same way as OK.
			okButton.setActionCommand("OK");
			okButton.addActionListener(owner);
			getContentPane().add(okButton);

			getContentPane().add(new JLabel("Possibilities:"));

			nextButton.setDefaultCapable(true);
			getRootPane().setDefaultButton(nextButton);  // "Next" -> default button
		}
		getContentPane().add(choicesBox);

		pack();                       // calculate this dialogue's size
	}

	/**
	 * sets this dialogue's content with appropriate values
	 */
	public void setDialogData(Object[] newData, String title, Object lastSelected,
							  ValueConstraint vc, boolean isGlobalTarget) {

		// Reads the previous mode back from the suffix that the constructor or an earlier call put
		// on the title.
		boolean wasValidating = ((String)getTitle()).endsWith("(v)");
		boolean isValidating = vc.getExecMode() == 200;
		setTitle(title + (isValidating ? "(v)" : "(i)"));
		boolean shouldRedesign = wasValidating != isValidating;

		if( shouldRedesign ){  /* clean dialogue content & start over (no need to update mouse listener) */
			// arrangeDialog makes new buttons and re-adds the existing choicesBox, so the items
			// loaded below appear in the rebuilt layout.
			getContentPane().removeAll();
			arrangeDialog(isValidating, isGlobalTarget);
		}
		choicesBox.setEnabled(false);  /* de-activates the action listener */
		choicesBox.removeAllItems();
		for(int i = 0 ; i <  newData.length; i++) {
			choicesBox.addItem(newData[i]);
		}
		if(lastSelected != null) {
			choicesBox.setSelectedIndex(findItemIndex(newData, lastSelected));  // try to remember last selection
		}
		choicesBox.setEnabled(true);  /* action listener activated */
		// Set on every call because isGlobalTarget can change without a mode change, which would
		// skip arrangeDialog.
		if(isGlobalTarget){
			nextButton.setText("Next Target");
		}else{
			nextButton.setText("Next Constraint");
		}
	}

	public void forceSelectionChanged(){
		choiceSelectionChanged( choicesBox.getSelectedItem());
	}

	// The lookup key is a token's real value or else the item's string form; missing or blank help
	// text shows the key itself, and nothing is shown without a help table.
	public void choiceSelectionChanged(Object newValue){
		if(owner.helpTable == null) {
			return;
		}
		String key = newValue instanceof Toke ? ((Toke)newValue).getRealVal() : newValue.toString() ;
		String text = (String)owner.helpTable.get(key);
		if(text == null || text.trim().length() == 0) {
			text = key;
		}

		ClarkEditor.clarkFrame.setXPathExpr(text, Color.blue, false);
	}

	public void windowClosing(WindowEvent e) {
		 // Closing the window goes through the owner as a "Close" command, the same path as the
		 // Close button.
		 owner.actionPerformed( new ActionEvent(this, 1001, "Close"));
	}
	public void windowClosed(WindowEvent e) {     }
	public void windowDeactivated(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {
		/* keep the text selection visible while the dialog is active */
		if(SysInfo.getInstance().isShowingTextArea()) {
			ClarkEditor.getDesktop().getActiveTextPane().getCaret().setSelectionVisible(true);
		}
	}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) { }

	// Tokens match by real value and other items match by DOM node name; a token never matches a
	// non-token. Returns 0 on no match or empty data.
	private int findItemIndex(Object[] data, Object item) {
		boolean isToken = item instanceof Toke;

		for(int i = 0 ; i < data.length; i++) {
			if( data[i] instanceof Toke) {
				if( isToken && ((Toke)item).getRealVal().equals( ((Toke)data[i]).getRealVal() ) ){
					return i;
				}
			}else{
				if( !isToken && ((Node)item).getNodeName().equals( ((Node)data[i]).getNodeName() ) ){
					return i;
				}
			}
		}
		return 0;
	}
}
