package clark.editor;

import clark.editor.KeyboardManager.KeyboardManager;
import clark.info.ClarkFont;
import clark.info.SysInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to choose fonts for all components
 *
 */
public class FontManager extends JDialog
                         implements ActionListener,
                         ListSelectionListener,
                         KeyListener {

  /**
   * Holds the font family names; filled each time setVisible(true) rebuilds the dialog.
   */
  JList fonts;

  private ClarkTextField preview;

  private JList styleList;
  private ClarkTextField fontSize;
  private JComboBox areas;

  private String[] allFonts;
  /**
   * Indexes both allComps and modified, and matches the order of the "Apply to" combo items: 0
   * text window through 5 fields.
   */
  private int compIndex; // pointer to area component

  // memory for new status
  private ClarkFont[] allComps = SysInfo.getInstance().getAllClarkFonts();
  /**
   * Sized from allComps so that the flag at index i belongs to allComps[i]. The isXxxFontModified
   * getters assume at least six entries.
   */
  private boolean[] modified = new boolean[allComps.length];

  /**
   * constructor
   */
  public FontManager() {
    super(ClarkEditor.clarkFrame, "Choose a Font", true);
    Arrays.fill(modified, false); // reset
    allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
                         .getAvailableFontFamilyNames();
    compIndex = 0; // text area
  } // constructor

  /**
   * Called to show dialog
   * @param visible set visible flag
   */
  public void setVisible(boolean visible) {
    if (!visible) {
      super.setVisible(false);
      return;
    }

    // The whole dialog is rebuilt each time it is shown; the edited values live in allComps.
    fonts = new JList(allFonts);
    fonts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fonts.addListSelectionListener(this);
    fonts.setBackground(Color.white);

    JScrollPane scroller = new JScrollPane(fonts);
    scroller.setPreferredSize(new Dimension(300, 330));

    JPanel leftSide = new JPanel();
    leftSide.setBorder(BorderFactory.createTitledBorder("All Fonts"));
    leftSide.add(scroller);

    JPanel rightSide = new JPanel(new BorderLayout());

    JPanel applyToPanel = new JPanel();
    applyToPanel.setBorder(BorderFactory.createTitledBorder("Apply to "));

    areas = new JComboBox();
    areas.addItem("Text Window (right)");
    areas.addItem("Tree Window (left)");
    areas.addItem("Attribute Table");
    areas.addItem("Error Messages");
    areas.addItem("Tables");
    areas.addItem("Fields");
    areas.setSelectedIndex(compIndex);
    areas.addActionListener(this); // switch the edited area

    applyToPanel.add(areas);
    rightSide.add(applyToPanel, BorderLayout.NORTH);


    /////////////////////////////////////
    // Style select
    JPanel stylePanel = new JPanel();
    stylePanel.setBorder(BorderFactory.createTitledBorder("Font Style"));

    String[] allStyles = new String[]{"Regular", "Bold", "Italics",
        "Bold Italics"};

    styleList = new JList(allStyles);
    // The list index is the Font style constant: 0 plain, 1 bold, 2 italic, 3 bold italic. The
    // style names are ordered to match.
    styleList.setSelectedIndex(allComps[compIndex].style);
    styleList.setPreferredSize(new Dimension(80, 100));
    styleList.setBackground(Color.white);
    styleList.addListSelectionListener(this);

    stylePanel.add(styleList);
    rightSide.add(stylePanel, BorderLayout.WEST);

    /////////////////////////////////////
    // Font size panel
    JPanel sizePanel = new JPanel();
    sizePanel.setBorder(BorderFactory.createTitledBorder("Font Size"));

    fontSize = new ClarkTextField(5);
    fontSize.setText("" + allComps[compIndex].size);
    fontSize.setBackground(Color.white);
    fontSize.addActionListener(this);

    sizePanel.add(fontSize);
    sizePanel.setPreferredSize(new Dimension(80, 100));

    JButton prevButton = new JButton("Preview");
    prevButton.addActionListener(this);
    prevButton.setMargin(new Insets(0,0,0,0));

    sizePanel.add(prevButton);

    rightSide.add(sizePanel, BorderLayout.CENTER);

    /////////////////////////////////////
    // Preview and buttons
    JPanel bottomPanel = new JPanel(new GridLayout(2, 1));

    JPanel previewPanel = new JPanel();
    previewPanel.setBorder(BorderFactory.createTitledBorder("Preview"));

    preview = new ClarkTextField("AaBbCc");
    preview.setPreferredSize(new Dimension(120, 50));
    preview.setForeground(Color.blue);
    preview.setBackground(Color.white);
    // Needs preview to exist, so it must come after the preview field is created.
    updatePreview();

    previewPanel.add(preview);

    JPanel buttons = new JPanel();

    JButton buttonOK = new JButton("OK");
    this.getRootPane().setDefaultButton(buttonOK);
    buttonOK.addActionListener(this);
    JButton buttonCancel = new JButton("Cancel");
    buttonCancel.addActionListener(this);

    buttons.add(buttonOK);
    buttons.add(buttonCancel);

    bottomPanel.add(previewPanel);
    bottomPanel.add(buttons);

    rightSide.add(bottomPanel, BorderLayout.SOUTH);

    // add to panel
    this.getContentPane().removeAll();
    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(leftSide, BorderLayout.WEST);
    this.getContentPane().add(rightSide, BorderLayout.CENTER);

    this.pack();
    this.setLocationRelativeTo(this.getOwner());

    this.addKeyListener(this);

    // Selecting the saved family fires valueChanged, which writes the name back into allComps. If
    // the family is not installed the lookup returns null and no row is selected.
    fonts.setSelectedValue(fontFontFamily(allComps[compIndex].name), true);
    super.setVisible(true);
  } // setVisible

  /**
   * private method to return the correct systems font family based on oldFamily
   * @param oldFamily the systems family used
   * @return the family to be used, null if no match
   */
  private String fontFontFamily(String oldFamily) {
    // The match ignores case and returns the system's spelling, so the list selection matches an
    // item exactly.
    for (int index = 0; index < allFonts.length; index++) {
      if (allFonts[index].compareToIgnoreCase(oldFamily) == 0) {
        return allFonts[index];
      }
    }
    return null;
  }

  /** refresh preview box from system font used for area */
  private void updatePreview() {
    ClarkFont font = allComps[compIndex];
    preview.setFont(new Font(font.name, font.style, font.size));
  } // updatePreview

  /** redisplay all fields according to desired area */
  private void updateAll() {
    fonts.setSelectedValue(this.fontFontFamily(allComps[compIndex].name), true);
    styleList.setSelectedIndex(allComps[compIndex].style);
    fontSize.setText(allComps[compIndex].size + "");
    preview.setFont(new Font(allComps[compIndex].name,
                                    allComps[compIndex].style,
                                    allComps[compIndex].size));
  } // updateAll

  /**
   * implementation of ActionListener interface
   * @param e received action event
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("comboBoxChanged")) {
      // area selection change, update memory
      this.setNewSize(fontSize.getText());
      compIndex = areas.getSelectedIndex(); // new index
      this.updateAll();
      return;
    }

    if (e.getActionCommand().equals("OK")) {
      // a size typed into the field is taken as Preview takes it
      this.setNewSize(fontSize.getText());
      // checkUpdates runs after dispose and compares the edited copy with the fonts SysInfo
      // currently holds; only changed areas are flagged for update.
      this.dispose();
      this.checkUpdates();
      SysInfo.getInstance().updateAllClarkFonts(allComps, modified);
      return;
    }

    if (e.getActionCommand().equals("Cancel")) {
      this.dispose();
      // Cancel clears the flags and discards edits made to allComps.
      allComps = SysInfo.getInstance().getAllClarkFonts();
      Arrays.fill(modified, false); // reset
      return;
    }

    if (e.getActionCommand().equals("Preview")) {
      // compute new size
      this.setNewSize(fontSize.getText());
      return;
    }

    // Enter in the size field delivers the field text as the action command.
    if (e.getSource() instanceof ClarkTextField) {
      this.setNewSize(e.getActionCommand());
      return;
    }

  } // actionPerformed

  /**
   * computes entry to desired value and updates preview
   * @param data new size
   */
  private void setNewSize(String data) {
    try {
      int newSize = Integer.parseInt(data);

      // Sizes are clamped to 5..50, so "3" becomes 5 and "80" becomes 50. Text that is not a
      // number restores the stored size.
      if (newSize < 5) {
        newSize = 5;
      }
      if (newSize > 50) {
        newSize = 50;
      }

      fontSize.setText(newSize + "");

      if (newSize != allComps[compIndex].size) {
        allComps[compIndex].size = newSize;
        updatePreview();
      }
    }

    catch (Exception ex) {
      fontSize.setText(allComps[compIndex].size + "");
    }

  } // setNewSize

  /**
   * Implementation of valueChanged (ListSelectionListener interface)
   * @param e List selection event
   */
  public void valueChanged(ListSelectionEvent e) {
    if (e.getSource() == fonts) {
      allComps[compIndex].name = (String) fonts.getSelectedValue();
      updatePreview();
      return;
    }

    if (e.getSource() == styleList) {
      int styleSelection = styleList.getSelectedIndex();
      // An index of -1 means the selection was cleared and is ignored, so the previous style is
      // kept.
      if (styleSelection != -1) { // -1 cleared
       allComps[compIndex].style = styleSelection;
       updatePreview();
      }
    }

  } // valueChanged

  //Define required methods of KeyListener interface:

  public void keyPressed(KeyEvent e) {
    KeyboardManager.check4keys(e);
  }

  public void keyReleased(KeyEvent e) {
    KeyboardManager.check4keys(e);
  }

  public void keyTyped(KeyEvent e) {
    //no action
  }

  /** compare with system memory; help function for the modification checks */
  private void checkUpdates() {
    ClarkFont[] old = SysInfo.getInstance().getAllClarkFonts();
    for (int i = 0; i < old.length; i++) {
      // Assumes allComps and old have the same length and order. Equality is decided by
      // ClarkFont.equals.
      modified[i] = !allComps[i].equals(old[i]);
    }
  } // checkUpdates

  /**
   * checks if area modified
   */

  public boolean isTextFontModified() {
    return modified[0];
  }

  public boolean isTreeFontModified() {
    return modified[1];
  }

  public boolean isAttributeFontModified() {
    return modified[2];
  }

  public boolean isErrorFontModified() {
    return modified[3];
  }

  public boolean isTableFontModified() {
    return modified[4];
  }

  public boolean isFieldFontModified() {
    return modified[5];
  }

} // class FontManager
