/*
 * Modal dialog that lets the user edit the stored export options. The constructor copies the
 * current ExportOptions from SysInfo into private fields, builds radio buttons, checkboxes and a
 * spaces field seeded from them, and sends every button and checkbox event to actionPerformed.
 * Those events only update the staged fields and the enabled state of dependent controls; nothing
 * reaches SysInfo until OK. On OK the spaces count is checked, the staged values are compared with
 * the original options, and a new ExportOptions is handed to SysInfo only if something differs.
 */
package clark.loader;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public class ExportOptionsDialog extends JDialog implements ActionListener
{
 //current options
 private int layoutUsage; //useLayout
 private boolean useOffs; //positional expansion
 private int offsSpaces; //spaces offs

 //specific options
 private boolean printDTD ,doNorm;

 //text modes
 private boolean ampTextButtonSelected,ampAttributeButtonSelected,aposTextButtonSelected,
 aposAttributeButtonSelected,ltTextButtonSelected,ltAttributeButtonSelected,gtTextButtonSelected,gtAttributeButtonSelected,
 quotTextButtonSelected, quotAttributeButtonSelected;

 /**
  * Read in the field initializer, which runs after the JDialog super constructor and before the
  * constructor body. It may be null, and the constructor then replaces it with default options.
  */
 private ExportOptions oldOptions = SysInfo.getInstance().getExportOptions();//original options
 
 /**
  * These three controls are kept as fields because the layout and offsets handlers toggle their
  * enabled state and OK reads the spaces text.
  */
 private JCheckBox useOffsCh;
 private ClarkTextField spacesText;
 private JLabel spacesLabel;
 private JCheckBox ampTextButton;
 private JCheckBox ampAttributeButton;
 private JCheckBox aposTextButton;
 private JCheckBox aposAttributeButton;
 private JCheckBox quotTextButton;
 private JCheckBox quotAttributeButton;
 private JCheckBox ltTextButton;
 private JCheckBox ltAttributeButton;
 private JCheckBox gtTextButton;
 private JCheckBox gtAttributeButton;

 public ExportOptionsDialog()
 {
  super(ClarkEditor.clarkFrame,"Documents Export Options",true);
  // Edits go into staged copies rather than into oldOptions, so Cancel discards them simply by
  // disposing the dialog.
  if(oldOptions == null)oldOptions = new ExportOptions();
  layoutUsage = oldOptions.layoutUsage;
  useOffs = oldOptions.useOffsets;
  offsSpaces = oldOptions.spacesCount;
  printDTD = oldOptions.printDTD;
  doNorm = oldOptions.normalizeWS;
  ampTextButtonSelected = oldOptions.getTextSimbols().contains('&');
  aposTextButtonSelected = oldOptions.getTextSimbols().contains('\'');
  gtTextButtonSelected = oldOptions.getTextSimbols().contains('>');
  ltTextButtonSelected = oldOptions.getTextSimbols().contains('<');
  quotTextButtonSelected = oldOptions.getTextSimbols().contains('"');
  ampAttributeButtonSelected = oldOptions.getAttrSimbols().contains('&');
  aposAttributeButtonSelected = oldOptions.getAttrSimbols().contains('\'');
  gtAttributeButtonSelected = oldOptions.getAttrSimbols().contains('>');
  ltAttributeButtonSelected = oldOptions.getAttrSimbols().contains('<');
  quotAttributeButtonSelected = oldOptions.getAttrSimbols().contains('"');

  JPanel mainPanel = new JPanel();
  mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

  //layout panel
  JPanel layoutPanel = new JPanel(new GridLayout(3, 1));
  layoutPanel.setBorder(BorderFactory.createTitledBorder("Used Layout in Exporting Documents"));
  ButtonGroup group = new ButtonGroup();
  // Initial selection compares against the raw values 0, 1 and 2, which match NO_LAYOUT,
  // DTD_LAYOUT and DOC_LAYOUT.
  JRadioButton noneBut = new JRadioButton("None",layoutUsage == 0);
  // No action command is set, so Swing uses the button text as the command. actionPerformed
  // matches these exact label strings, so any label change must be mirrored there.
  noneBut.addActionListener(this);
  group.add(noneBut);
  layoutPanel.add(noneBut);
  JRadioButton dtdBut = new JRadioButton("DTD Layout",layoutUsage == 1);
  dtdBut.addActionListener(this);
  group.add(dtdBut);
  layoutPanel.add(dtdBut);
  JRadioButton docBut = new JRadioButton("Current Document Layout",layoutUsage == 2);
  docBut.addActionListener(this);
  group.add(docBut);
  layoutPanel.add(docBut);
  mainPanel.add(layoutPanel);

  //offsets panel
  JPanel offsPanel = new JPanel(new GridLayout(4,1,0,0));
  offsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
  useOffsCh = new JCheckBox("Export Line Offsets",useOffs);
  useOffsCh.addActionListener(this);
  // The offsets checkbox is disabled when the layout is None. The spaces label and field need both
  // offsets turned on and a layout chosen.
  useOffsCh.setEnabled(layoutUsage != 0);
  offsPanel.add(useOffsCh);
  JPanel smallPanel = new JPanel();
  spacesLabel = new JLabel("Spaces Count per Generation");
  spacesLabel.setEnabled(useOffs && layoutUsage != 0);
  smallPanel.add(spacesLabel);
  // The leading space is removed by trim before the text is parsed on OK.
  spacesText = new ClarkTextField(" "+offsSpaces);
  spacesText.setEnabled(useOffs && layoutUsage != 0);
  smallPanel.add(spacesText);
   offsPanel.add(smallPanel);

  //other checkboxes
  JCheckBox prDTDCh = new JCheckBox("Print DTD in Document",printDTD);
  prDTDCh.addActionListener(this);
  offsPanel.add(prDTDCh);
  JCheckBox normCh = new JCheckBox("Normalize whitespace in invisible text nodes",doNorm);
  normCh.addActionListener(this);
  offsPanel.add(normCh);

  mainPanel.add(offsPanel);


  //Export Mode Panel
  JPanel PanelExportModes = new JPanel(new GridLayout(6, 2));
  PanelExportModes.setBorder(BorderFactory.createTitledBorder("Export Modes"));

  JLabel keepInTextLabel = new JLabel("Keep In Text");
  PanelExportModes.add(keepInTextLabel);
  JLabel keepInAttributeLabel = new JLabel("Keep In Attribute");
  PanelExportModes.add(keepInAttributeLabel);

  ampTextButton = new JCheckBox("& in text",ampTextButtonSelected);
  ampTextButton.addActionListener(this);
  PanelExportModes.add(ampTextButton);
  ampAttributeButton = new JCheckBox("& in attribute",ampAttributeButtonSelected);
  ampAttributeButton.addActionListener(this);
  PanelExportModes.add(ampAttributeButton);
  aposTextButton = new JCheckBox("' in text",aposTextButtonSelected);
  aposTextButton.addActionListener(this);
  PanelExportModes.add(aposTextButton);
  aposAttributeButton = new JCheckBox("' in attribute",aposAttributeButtonSelected);
  aposAttributeButton.addActionListener(this);
  PanelExportModes.add(aposAttributeButton);
  ltTextButton = new JCheckBox("< in text",ltTextButtonSelected);
  ltTextButton.addActionListener(this);
  PanelExportModes.add(ltTextButton);
  ltAttributeButton = new JCheckBox("< in attribute",ltAttributeButtonSelected);
  ltAttributeButton.addActionListener(this);
  PanelExportModes.add(ltAttributeButton);
  gtTextButton = new JCheckBox("> in text",gtTextButtonSelected);
  gtTextButton.addActionListener(this);
  PanelExportModes.add(gtTextButton);
  gtAttributeButton = new JCheckBox("> in attribute",gtAttributeButtonSelected);
  gtAttributeButton.addActionListener(this);
  PanelExportModes.add(gtAttributeButton);
  quotTextButton = new JCheckBox("\" in text",quotTextButtonSelected);
  quotTextButton.addActionListener(this);
  PanelExportModes.add(quotTextButton);
  quotAttributeButton = new JCheckBox("\" in attribute",quotAttributeButtonSelected);
  quotAttributeButton.addActionListener(this);
  PanelExportModes.add(quotAttributeButton);

  mainPanel.add(PanelExportModes);

  //buttons panel
  JPanel buttons = new JPanel();
  JButton okBut = new JButton("OK");
  okBut.addActionListener(this);
  buttons.add(okBut);
  // Pressing Enter in the dialog triggers OK.
  getRootPane().setDefaultButton(okBut);
  JButton cancelBut = new JButton("Cancel");
  cancelBut.addActionListener(this);
  buttons.add(cancelBut);
  mainPanel.add(buttons);

  getContentPane().add(mainPanel);
  pack();
  // Height comes from pack, and the width is fixed at 380 pixels.
  setSize(380,getHeight());
  setLocationRelativeTo(getOwner());
 }

 @Override
 public void actionPerformed(ActionEvent event)
 {
  String command = event.getActionCommand();
  if(command.equals("OK"))
  {
   //offsets
   String nData = spacesText.getText().trim();
   // A bad count only matters when the offsets checkbox is both enabled and selected. Otherwise
   // the error is swallowed and offsSpaces keeps its previous value.
   boolean raiseError = useOffsCh.isEnabled() && useOffsCh.isSelected();
   try
   {
    int count = Integer.parseInt(nData);
    // Accepted range is 0..10. For example, 11 or -1 throw here and reach the catch block just as
    // a parse failure does.
    if(count < 0 || count>=11)throw new Exception();
    offsSpaces = count;
   }
   catch(Exception pe)
   {
    if(raiseError)
    {
     JOptionPane.showMessageDialog(this,"Invalid number for spaces count!\n"+
      "Expected number in range 0..10.","Wrong Number",JOptionPane.ERROR_MESSAGE);
     // Returning without dispose keeps the dialog open so the user can correct the number.
     return;
    }
   }
   //check changes
   if(oldOptions.layoutUsage != layoutUsage || oldOptions.useOffsets != useOffs ||
    oldOptions.spacesCount != offsSpaces || oldOptions.printDTD != printDTD || oldOptions.normalizeWS != doNorm ||
    oldOptions.getTextSimbols().contains('&') != ampTextButtonSelected || oldOptions.getTextSimbols().contains('\'') != aposTextButtonSelected ||
            oldOptions.getTextSimbols().contains('>') != gtTextButtonSelected || oldOptions.getTextSimbols().contains('<') != ltTextButtonSelected ||
            oldOptions.getTextSimbols().contains('"') != quotTextButtonSelected ||
            oldOptions.getAttrSimbols().contains('&') != ampAttributeButtonSelected || oldOptions.getAttrSimbols().contains('\'') != aposAttributeButtonSelected ||
            oldOptions.getAttrSimbols().contains('>') != gtAttributeButtonSelected || oldOptions.getAttrSimbols().contains('<') != ltAttributeButtonSelected ||
            oldOptions.getAttrSimbols().contains('"') != quotAttributeButtonSelected)
    SysInfo.getInstance().updateExportOptions(new ExportOptions(layoutUsage, useOffs, offsSpaces, printDTD, doNorm,
            ampTextButtonSelected,
            aposTextButtonSelected,
            gtTextButtonSelected,
            ltTextButtonSelected,
            quotTextButtonSelected,
            ampAttributeButtonSelected,
            aposAttributeButtonSelected,
            gtAttributeButtonSelected,
            ltAttributeButtonSelected,
            quotAttributeButtonSelected));

   // OK closes the dialog whether or not anything changed. The update above runs only when a
   // staged value differs from the original, and a valid count typed while offsets are off still
   // counts as a change.
   dispose();
  }
  else if(command.equals("Cancel"))dispose();
  //radio buttons
  else if(command.equals("None"))
  {
   // useOffs is left as it is and only the controls are disabled, so the earlier offsets choice
   // comes back when a layout is picked again.
   layoutUsage = 0;
   useOffsCh.setEnabled(false);
   spacesText.setEnabled(false);
   spacesLabel.setEnabled(false);
  }
  else if(command.equals("DTD Layout"))
  {
   // Re-enables the offsets checkbox. The spaces controls follow the checkbox's current selection
   // and are only turned on here, never off.
   layoutUsage = 1;
   useOffsCh.setEnabled(true);
   if(useOffsCh.isSelected())
   {
    spacesText.setEnabled(true);
    spacesLabel.setEnabled(true);
   }
  }
  else if(command.equals("Current Document Layout"))
  {
   layoutUsage = 2;
   useOffsCh.setEnabled(true);
   if(useOffsCh.isSelected())
   {
    spacesText.setEnabled(true);
    spacesLabel.setEnabled(true);
   }
  }
  //special stuff
  else if(command.equals("Export Line Offsets"))
  {
   // This branch runs only while the checkbox is enabled, that is, with a layout chosen, so the
   // spaces controls can follow the selection directly.
   useOffs = useOffsCh.isSelected();
   spacesText.setEnabled(useOffs);
   spacesLabel.setEnabled(useOffs);
  }
  else if(command.equals("Print DTD in Document"))
   printDTD = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("Normalize whitespace in invisible text nodes"))
   doNorm = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("& in text"))
   ampTextButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("' in text"))
   aposTextButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("\" in text"))
   quotTextButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("< in text"))
   ltTextButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("> in text"))
   gtTextButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  // Attribute commands are tested in their own if chains after the text chain. Every command
  // string is distinct, so at most one flag changes per event.
  if(command.equals("& in attribute"))
   ampAttributeButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("' in attribute"))
   aposAttributeButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  if(command.equals("\" in attribute"))
   quotAttributeButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("< in attribute"))
   ltAttributeButtonSelected = ((JCheckBox)event.getSource()).isSelected();
  else if(command.equals("> in attribute"))
   gtAttributeButtonSelected = ((JCheckBox)event.getSource()).isSelected();
 }
}
