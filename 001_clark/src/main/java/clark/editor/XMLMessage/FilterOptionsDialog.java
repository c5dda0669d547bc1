/*
 * Shows a modal dialog where the user picks which of six kinds of validation message to show and
 * the colour used for each kind. The constructor builds three titled panels of checkbox and
 * colour-button pairs. It then sets the checkboxes from the mask stored in SysInfo and shows the
 * dialog. Each colour button's background holds the pending colour, and the Select handlers change
 * it. OK turns the six checkboxes into one bit mask and passes it, with the six button
 * backgrounds, to SysInfo. Cancel closes the dialog without storing anything.
 */
package clark.editor.XMLMessage;

import clark.editor.ClarkEditor;
import clark.info.SysInfo;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class FilterOptionsDialog  extends JDialog implements ActionListener {
    
    //Panel 1: Options for Element Messages
    private JPanel elementMessagePanel; //Panel
    private JCheckBox misplacedElementCheck;
    private JCheckBox unknownElementCheck;
    private JCheckBox othersElementCheck;

    //Panel 2: Options for Attribute Messages
    private JPanel attributeMessagePanel;//Panel
    private JCheckBox idIDREFAttributeCheck;
    private JCheckBox othersAttributeCheck;

    //Panel 3: Options for Constraint Messages
    private JPanel constraintMessagePanel; //Panel
    private JCheckBox constraintCheck;

    //Buttons To choose colours (also display this colour)
    JButton colorButtonElementMisplaced;
    /**
     * The background of each of the six colour buttons is the only place a chosen colour is kept
     * until OK is pressed, so closing the dialog any other way loses every colour change.
     */
    JButton colorButtonElementUnknown;
    JButton colorButtonElementOthers;
    JButton colorButtonAttributeIDIDRef;
    JButton colorButtonAttributeOthers;
    JButton colorButtonConstraints;



    //The whole panel with all the XML Message Filter panels
    public FilterOptionsDialog(Frame parent){
        // The owner is always ClarkEditor.clarkFrame; the parent argument is used only to position
        // the dialog. Passing true makes the dialog modal, so setVisible(true) at the end of the
        // constructor blocks until dispose is called.
        super(ClarkEditor.clarkFrame,"Error Filter Options",true);

        JPanel optionsPanel = new JPanel();
        BoxLayout layout = new BoxLayout(optionsPanel, BoxLayout.Y_AXIS);
        // BoxLayout on the Y axis stacks the element, attribute and constraint panels vertically
        // in the order they are added.
        optionsPanel.setLayout(layout);


        //Panel 1: Element Messages: Misplaced, Unknown and Others
        elementMessagePanel = new JPanel();
        elementMessagePanel.setBorder(BorderFactory.
                                                createTitledBorder("Element Errors"));

        // A GridLayout with a nonzero row count ignores the column count and derives it from the
        // component count. Here 6 components in 3 rows give 2 columns, so each checkbox sits left
        // of its colour button.
        JPanel elementChecksPanel = new JPanel(new GridLayout(3, 1));

        misplacedElementCheck = new JCheckBox("Misplaced  ", true);
        colorButtonElementMisplaced = new JButton("Select");
        // All six colour buttons show the same text "Select", so each one gets a distinct action
        // command ("Select1" to "Select6") that actionPerformed uses to tell them apart.
        colorButtonElementMisplaced.setActionCommand("Select1");
        colorButtonElementMisplaced.setBackground(SysInfo.getInstance().getElMislacedColor ());
        // White text is drawn over whatever colour is set as the background, including colours
        // chosen later.
        colorButtonElementMisplaced.setForeground(Color.white);
        colorButtonElementMisplaced.addActionListener(this);
        elementChecksPanel.add(misplacedElementCheck);
        elementChecksPanel.add(colorButtonElementMisplaced);


        unknownElementCheck = new JCheckBox("Undefined  ", true);
        colorButtonElementUnknown = new JButton("Select");
        colorButtonElementUnknown.setActionCommand("Select2");
        colorButtonElementUnknown.setBackground(SysInfo.getInstance().getElUnknownColor ());
        colorButtonElementUnknown.setForeground(Color.white);
        colorButtonElementUnknown.addActionListener(this);
        elementChecksPanel.add(unknownElementCheck);
        elementChecksPanel.add(colorButtonElementUnknown);

        othersElementCheck = new JCheckBox("Others  ", true);
        colorButtonElementOthers = new JButton("Select");
        colorButtonElementOthers.setActionCommand("Select3");
        colorButtonElementOthers.setBackground(SysInfo.getInstance().getElOthersColor ());
        colorButtonElementOthers.setForeground(Color.white);
        colorButtonElementOthers.addActionListener(this);
        elementChecksPanel.add(othersElementCheck);
        elementChecksPanel.add(colorButtonElementOthers);

        elementMessagePanel.add(elementChecksPanel);
        optionsPanel.add(elementMessagePanel);


        //Panel 2: AttributeMessages: IDREF and Other
        attributeMessagePanel = new JPanel();
        attributeMessagePanel.setBorder(BorderFactory.
                                                createTitledBorder("Attribute Errors"));

        // With 2 rows and 4 components the grid again gets 2 columns, pairing each checkbox with
        // its button.
        JPanel attributeChecksPanel = new JPanel(new GridLayout(2, 1));

        idIDREFAttributeCheck = new JCheckBox("ID & IDRef  ", true);
        colorButtonAttributeIDIDRef = new JButton("Select");
        colorButtonAttributeIDIDRef.setActionCommand("Select4");
        colorButtonAttributeIDIDRef.setBackground(SysInfo.getInstance().getAttrIDIDRefColor ());
        colorButtonAttributeIDIDRef.setForeground(Color.white);
        colorButtonAttributeIDIDRef.addActionListener(this);
        attributeChecksPanel.add(idIDREFAttributeCheck);
        attributeChecksPanel.add(colorButtonAttributeIDIDRef);

        othersAttributeCheck = new JCheckBox("Others  ", true);
        colorButtonAttributeOthers = new JButton("Select");
        colorButtonAttributeOthers.setActionCommand("Select5");
        colorButtonAttributeOthers.setBackground(SysInfo.getInstance().getAttrOthersColor ());
        colorButtonAttributeOthers.setForeground(Color.white);
        colorButtonAttributeOthers.addActionListener(this);
        attributeChecksPanel.add(othersAttributeCheck);
        attributeChecksPanel.add(colorButtonAttributeOthers);

        attributeMessagePanel.add(attributeChecksPanel);

        optionsPanel.add(attributeMessagePanel);

        //Panel 3: Constraint Messages (Restrictions)
        constraintMessagePanel = new JPanel();
        constraintMessagePanel.setBorder(BorderFactory.
                                                 createTitledBorder("Constraint Messages"));


        // One row holding two components places the checkbox and its colour button side by side.
        JPanel constraintChecksPanel = new JPanel(new GridLayout(1, 1));

        constraintCheck = new JCheckBox("All Children", true);
        colorButtonConstraints = new JButton("Select");
        colorButtonConstraints.setActionCommand("Select6");
        colorButtonConstraints.setBackground(SysInfo.getInstance().getConstraintsColor ());
        colorButtonConstraints.setForeground(Color.white);
        colorButtonConstraints.addActionListener(this);

        constraintChecksPanel.add(constraintCheck);
        constraintChecksPanel.add(colorButtonConstraints);

        constraintMessagePanel.add(constraintChecksPanel);
        optionsPanel.add(constraintMessagePanel);



        
        // The content pane of a JDialog uses BorderLayout by default, so "North" and "South" act
        // as its region constraints.
        getContentPane().add("North", optionsPanel);


        //Finally the buttons
        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setDefaultCapable(true);
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        getContentPane().add("South", buttonPanel);
        // Pressing Enter in the dialog fires the OK button and takes the same path as clicking it.
        getRootPane().setDefaultButton(okButton);


        // The checkboxes were created selected, and initChecks overwrites them with the stored
        // mask. It must run before setVisible, because the modal call does not return until the
        // dialog is closed.
        initChecks ();
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);

    }

    /**
     * The OK and Cancel buttons have no explicit action command, so their command is their text.
     * The colour buttons are matched by the commands set in the constructor.
     */
    public void actionPerformed(ActionEvent e) {

        //OK: Retrieve all clicked checkboxes and colours in a short integer
        //Each bit indicates the selection or not of the  corresponding message type
        if (e.getActionCommand().equals("OK")) {

            // Each checkbox adds a distinct power of two, so the sum equals a bitwise OR. For
            // example, Misplaced plus All Children gives 1 + 32 = 33, and all six checked gives
            // 63.
            short resultMask = 0;
            if (misplacedElementCheck.isSelected()) resultMask += 1;
            if (unknownElementCheck.isSelected()) resultMask += 2;
            if (othersElementCheck.isSelected()) resultMask += 4;
            if (idIDREFAttributeCheck.isSelected()) resultMask += 8;
            if (othersAttributeCheck.isSelected()) resultMask += 16;
            if (constraintCheck.isSelected()) resultMask += 32;
            // The mask and all six colours are written only here, on OK. The colours are read back
            // from the button backgrounds, whether or not the user changed them.
            SysInfo.getInstance().setMask(resultMask);
            SysInfo.getInstance().updateValidatingMessageColors
              (colorButtonElementMisplaced.getBackground(),
               colorButtonElementUnknown.getBackground(),
               colorButtonElementOthers.getBackground(),
               colorButtonAttributeIDIDRef.getBackground(),
               colorButtonAttributeOthers.getBackground(),
               colorButtonConstraints.getBackground ());
            dispose();

        }
        else if (e.getActionCommand().equals("Cancel")) {
            // Cancel only disposes. Any colours picked through Select stay on the discarded
            // buttons and never reach SysInfo.
            dispose();
        }
        else if (e.getActionCommand().equals("Select1")) {
            // JColorChooser.showDialog opens a modal chooser seeded with the current colour and
            // returns null when the user cancels it. The null check below therefore keeps the
            // previous colour.
            Color newColor = JColorChooser.showDialog
                                  (this,"Choose a Color",
                                   colorButtonElementMisplaced.getBackground());
             if(newColor!=null) {
                 colorButtonElementMisplaced.setBackground(newColor);
             }
        }

       else if (e.getActionCommand().equals("Select2")) {
            Color newColor = JColorChooser.showDialog
                                  (this,"Choose a Color",
                                   colorButtonElementUnknown.getBackground());
             if(newColor!=null) {
                 colorButtonElementUnknown.setBackground(newColor);
             }
        }
        else if (e.getActionCommand().equals("Select3")) {
            Color newColor = JColorChooser.showDialog
                                  (this,"Choose a Color",
                                   colorButtonElementOthers.getBackground());
            if(newColor!=null) {
                 colorButtonElementOthers.setBackground(newColor);
             }
        }
        else if (e.getActionCommand().equals("Select4")) {
            Color newColor = JColorChooser.showDialog
                                  (this,"Choose a Color",
                                   colorButtonAttributeIDIDRef.getBackground());
            if(newColor!=null) {
                 colorButtonAttributeIDIDRef.setBackground(newColor);
             }
        }
        else if (e.getActionCommand().equals("Select5")) {
            Color newColor = JColorChooser.showDialog
                                  (this,"Choose a Color",
                                   colorButtonAttributeOthers.getBackground());
            if(newColor!=null) {
                 colorButtonAttributeOthers.setBackground(newColor);
             }
        }
        else if (e.getActionCommand().equals("Select6")) {
          Color newColor = JColorChooser.showDialog
                                (this,"Choose a Color",
                                 colorButtonConstraints.getBackground());
          if(newColor!=null) {
             colorButtonConstraints.setBackground(newColor);
          }
        }
    }


    /**
     * Reverses the encoding used on OK: each checkbox is selected exactly when its bit (1, 2, 4,
     * 8, 16 or 32) is set. A stored mask of 33 selects only Misplaced and All Children.
     */
    private void initChecks () {
        SysInfo.getInstance().getMask ();
        short mask = SysInfo.getInstance().getMask ();
        if ((mask & 1) != 0) {
            misplacedElementCheck.setSelected(true);
        } else {
            misplacedElementCheck.setSelected(false);
        }
        if ((mask & 2) != 0) {
            unknownElementCheck.setSelected(true);
        } else {
            unknownElementCheck.setSelected(false);
        }

        if ((mask & 4) != 0) {
            othersElementCheck.setSelected(true);
        } else {
            othersElementCheck.setSelected(false);
        }

        if ((mask & 8) != 0) {
            idIDREFAttributeCheck.setSelected(true);
        } else {
            idIDREFAttributeCheck.setSelected(false);
        }

        // 0x10 and 0x20 are 16 and 32, the same bits OK adds for attribute Others and constraints.
        if ((mask & 0x10) != 0) {
            othersAttributeCheck.setSelected(true);
        } else {
            othersAttributeCheck.setSelected(false);
        }

        if ((mask & 0x20) != 0) {
            constraintCheck.setSelected(true);
        } else {
            constraintCheck.setSelected(false);
        }
    }


}
