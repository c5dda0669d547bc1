/*
 * A modal Swing dialog for editing one LayoutRec layout rule (shape, outline, fill, parent arc,
 * label pattern and font, child XPath and context restriction), with a live preview. The
 * constructor builds the widgets from the given rule. Each widget event goes through
 * actionPerformed, which toggles dependent controls, opens colour or font choosers and then
 * redraws the preview through constructTrueShape. Colours are held as the backgrounds of their
 * Select buttons. On OK, updateRule checks the fields and stores a changed copy in resultRec;
 * Cancel or closing the window leaves resultRec null for getResult, isConfirmed and isModified to
 * report once the dialog closes.
 */
package clark.svg.defs;

import clark.charConverter.FontDialog;
import clark.common.ClarkComboBox;
import clark.editor.ClarkTextField;
import clark.editor.XMLTree.layout.TreeLayoutManager;
import clark.info.SysInfo;
import clark.svg.layout.LayoutRec;
import clark.svg.shapes.SVGOval;
import clark.svg.shapes.SVGRect;
import clark.svg.shapes.SVGShape;
import clark.svg.shapes.SVGText;
import clark.validator.Validator;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *      This is a dialog to show and change layout rules.
 */
public class SVGLayoutEditor extends JDialog implements ActionListener {

    /**
     * The rule passed in. Its fields seed the widgets and serve as the baseline for change
     * detection in updateRule, and this class only reads them, never assigns them.
     */
    private LayoutRec editedRec;
    /**
     * Null until OK succeeds, and set back to null by Cancel. After a successful OK it holds
     * either a modified copy of editedRec or editedRec itself when nothing changed.
     */
    private LayoutRec resultRec;
    private boolean painted = false; // used for delayed repaints (to be sure, that thinks are created)

    /**
     * Label whose icon is replaced by each preview image; it also supplies the font metrics used
     * to size the sample text.
     */
    private JLabel monitor;
    /**
     * The item index is the shape type (0 rectangle, 1 rounded rectangle, 2 ellipse) and is read
     * from and written to LayoutRec.shapeType directly.
     */
    private JComboBox shapeChooser;
    private ClarkTextField strokeWidthF;
    /**
     * The colour buttons (strokeBut, fillColorB, parArcBut, textColBut) keep the chosen colour as
     * their background, which the preview and updateRule read back.
     */
    private JButton strokeBut;
    private JCheckBox useFillCol;
    private JButton fillColorB;
    private JButton parArcBut;
    private ClarkTextField parentArcWidthF;
    /**
     * Holds the corner-radius slider; it is visible only while the rounded rectangle is selected.
     */
    private JPanel sliderPanel;
    private JSlider slider;
    private JLabel percMonitor;
    private ClarkTextField patternF; //for label pattern input
    private JButton textColBut;
    private ClarkTextField fontNameF;
    private ClarkTextField fontSizeF;
    private JComboBox styleSel;
    private ClarkComboBox childDefF;
    /**
     * Its selected state alone decides the context type in updateRule: selected means 8 (tag
     * name), anything else means 7 (XPath).
     */
    private JRadioButton nameSelCh;
    private JLabel contextNameLab;
    private ClarkTextField tagNameF;
    private JLabel contextXPathLab;
    private ClarkComboBox xpathContextF;

    /**
     *      The constructor.
     *      @param rec The tested rule.
     *      @param parent The parent dialog.
     */
    public SVGLayoutEditor(LayoutRec rec, JDialog parent) {
        // The dialog is modal, so showing it blocks the caller until actionPerformed disposes it.
        super(parent, "Layout Rule Editor", true);
        editedRec = rec;

        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel topLeftPan = new JPanel(new GridLayout(6, 2, 3, 3));

        topLeftPan.setBorder(BorderFactory.createTitledBorder("Shape"));
        topLeftPan.add(new JLabel("Nodes shape:"));
        shapeChooser = new JComboBox();
        shapeChooser.addItem("Rectangle");
        shapeChooser.addItem("Rounded Rect");
        shapeChooser.addItem("Ellipse");
        // The listener is attached before setSelectedIndex, so selecting the rule's shape can
        // already reach actionPerformed while sliderPanel is null and painted is false; this is
        // why actionPerformed checks both. rec.shapeType must be 0..2, or JComboBox rejects the
        // index.
        shapeChooser.addActionListener(this);
        shapeChooser.setSelectedIndex(rec.shapeType);
        topLeftPan.add(shapeChooser);
        topLeftPan.add(new JLabel("Outline width:"));
        strokeWidthF = new ClarkTextField("" + rec.strokeWidth);
        strokeWidthF.addActionListener(this);
        topLeftPan.add(strokeWidthF);
        topLeftPan.add(new JLabel("Outline color:"));
        strokeBut = new JButton("Select");
        strokeBut.addActionListener(this);
        strokeBut.setForeground(Color.gray);        
        strokeBut.setBackground(rec.stroke);
        topLeftPan.add(strokeBut);
        // The check box text doubles as its action command "Background:" in actionPerformed. The
        // box starts ticked only when the rule has a fill colour.
        useFillCol = new JCheckBox("Background:", rec.fill != null);
        useFillCol.addActionListener(this);
        topLeftPan.add(useFillCol);
        fillColorB = new JButton("Select");        
        fillColorB.setForeground(Color.gray);
        // Without a fill, the button stays disabled and keeps its default background. That default
        // becomes the fill colour if the user later ticks the box without choosing a colour.
        if (rec.fill == null)
            fillColorB.setEnabled(false);
        else
            fillColorB.setBackground(rec.fill);
        fillColorB.addActionListener(this);
        topLeftPan.add(fillColorB);
        topLeftPan.add(new JLabel("Parent arc color:"));
        parArcBut = new JButton("Select");
        parArcBut.addActionListener(this);
        parArcBut.setForeground(Color.gray);
        parArcBut.setBackground(rec.parentArc);
        topLeftPan.add(parArcBut);
        topLeftPan.add(new JLabel("Parent arc width:"));
        parentArcWidthF = new ClarkTextField();
        parentArcWidthF.setText("" + rec.parentArcWidth);
        // This field has no action listener, so editing the arc width does not refresh the
        // preview; the value is read only in updateRule.
        topLeftPan.add(parentArcWidthF);

        topPanel.add(topLeftPan, BorderLayout.WEST);

        JPanel previewPan = new JPanel(new BorderLayout());

        previewPan.setBorder(BorderFactory.createTitledBorder("Preview"));
        monitor = new JLabel(" ");
        monitor.setBackground(SysInfo.getInstance().getSVGBGColor());
        JPanel monitorPanel = new JPanel();

        monitorPanel.add(monitor);
        JScrollPane scroll = new JScrollPane(monitorPanel);

        scroll.setBackground(SysInfo.getInstance().getSVGBGColor());
        scroll.setPreferredSize(new Dimension(100, 70));
        previewPan.add(scroll);
        sliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // Only a rounded rectangle (type 1) uses its stored radius; other shapes start the slider
        // at 20%. A stored radius outside 10..80, the slider's range, is rejected by the JSlider
        // constructor.
        int sliderVal = rec.shapeType != 1 ? 20 : rec.radius;

        slider = new JSlider(10, 80, sliderVal);
        slider.setPreferredSize(new Dimension(120, 30));
        slider.setPaintTicks(true);
        slider.setMajorTickSpacing(20);
        slider.setMinorTickSpacing(5);
        sliderPanel.add(new JLabel("Corner Radius (%): "));
        sliderPanel.add(slider);
        percMonitor = new JLabel(" " + slider.getValue() + "%");
        sliderPanel.add(percMonitor);
        // The slider fires repeatedly while it is dragged, and each change relabels the percentage
        // and rebuilds the preview.
        slider.addChangeListener(new ChangeListener() {
            /**
             *      It updates the percent monitor and the preview.
             *      @param e A change event.
             */
            @Override
            public void stateChanged(ChangeEvent e) {
                updatePercMonitor();
                constructTrueShape();
            }
        }
                );
        previewPan.add(sliderPanel, BorderLayout.SOUTH);
        topPanel.add(previewPan, BorderLayout.CENTER);
        sliderPanel.setVisible(rec.shapeType == 1);
        mainPanel.add(topPanel);
        mainPanel.add(initLabelPanel());
        mainPanel.add(initChildDefPanel());
        mainPanel.add(initContextRestrPanel());

        JPanel buttons = new JPanel();

        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        buttons.add(okButton);

        JButton noButton = new JButton("Cancel");
        noButton.addActionListener(this);
        buttons.add(noButton);
        mainPanel.add(buttons);
        getContentPane().add(mainPanel);
        pack();
        setLocationRelativeTo(getOwner());
        // Together with DO_NOTHING_ON_CLOSE below, the close box is routed through the same Cancel
        // path, which leaves resultRec null.
        addWindowListener(new WindowAdapter() {
            /**
             *      Closing the window acts as canceling.
             *      @param we A corresponding window event.
             */
            @Override
            public void windowClosing(WindowEvent we) {
                actionPerformed(new ActionEvent(we.getSource(),
                        ActionEvent.ACTION_PERFORMED, "Cancel"));
            }
        });
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Only now are all the fields built, so previews may be drawn; this first call fills the
        // empty preview label.
        painted = true;
        constructTrueShape();
    }

    /**
     *      The sub-dialog.
     *      @return The panel defines label properties.
     */
    private JPanel initLabelPanel() {
        JPanel result = new JPanel(new GridLayout(2, 1, 3, 3));

        result.setBorder(BorderFactory.createTitledBorder("Label"));
        JPanel labPan = new JPanel(new FlowLayout(FlowLayout.LEFT));

        labPan.add(new JLabel("Label pattern:"));
        patternF = new ClarkTextField(40);
        // label_expr, fontName and textCol must be non-null, because updateRule calls equals on
        // them.
        patternF.setText(editedRec.label_expr);
        labPan.add(patternF);
        labPan.add(new JLabel(" Color: "));
        textColBut = new JButton("Select");
        textColBut.addActionListener(this);
        textColBut.setMargin(new Insets(1, 3, 1, 3));
        textColBut.setForeground(Color.gray);
        textColBut.setBackground(editedRec.textCol);
        labPan.add(textColBut);
        result.add(labPan);

        JPanel fontPan = new JPanel(new FlowLayout(FlowLayout.LEFT));

        fontPan.add(new JLabel("Font: "));
        fontNameF = new ClarkTextField(20);
        // The field is read-only; the name changes only through the Change button's font dialog.
        fontNameF.setEditable(false);
        fontNameF.setText(editedRec.fontName);
        fontPan.add(fontNameF);

        JButton fontBut = new JButton("Change");

        fontBut.setMargin(new Insets(1, 3, 1, 3));
        fontBut.addActionListener(this);
        fontPan.add(fontBut);
        fontPan.add(new JLabel(" Size: "));
        fontSizeF = new ClarkTextField(4);
        fontSizeF.setText("" + editedRec.fontSize);
        fontPan.add(fontSizeF);
        // Pressing Enter in the size field redraws the preview, which clamps the size to 5..50.
        fontSizeF.addActionListener(this);
        fontPan.add(new JLabel(" Style: "));
        styleSel = new JComboBox();
        styleSel.addItem("Plain");
        styleSel.addItem("Bold");
        styleSel.addItem("Italics");
        styleSel.addItem("Bold Italics");

        // The index order matches the switches in constructTrueShape and updateRule. A style not
        // listed here selects nothing, so the combo box stays on its first item, Plain.
        switch (editedRec.fontStyle) {
            case Font.PLAIN:
                styleSel.setSelectedIndex(0);
                break;
            case Font.BOLD:
                styleSel.setSelectedIndex(1);
                break;
            case Font.ITALIC:
                styleSel.setSelectedIndex(2);
                break;
            case Font.BOLD + Font.ITALIC:
                styleSel.setSelectedIndex(3);
                break;
        }
        styleSel.addActionListener(this);
        fontPan.add(styleSel);
        result.add(fontPan);

        return result;
    }

    /**
     *      The sub-dialog.
     *      @return The panel defines child definition
     *              (where to find children relations).
     */
    private JPanel initChildDefPanel() {
        JPanel result = new JPanel(new FlowLayout(FlowLayout.LEFT));

        result.setBorder(BorderFactory.createTitledBorder("Children Definition"));
        result.add(new JLabel("XPath : "));
        childDefF = new ClarkComboBox();
        childDefF.setPreferredSize(new Dimension(400, 22));
        // A null childDef leaves the box empty, and updateRule maps blank text back to null.
        if (editedRec.childDef != null) {
            childDefF.setText(editedRec.childDef);
        }
        result.add(childDefF);
        return result;
    }

    /**
     *      The sub-dialog.
     *      @return The restrictions for the context node.
     */
    private JPanel initContextRestrPanel() {
        JPanel result = new JPanel(new GridLayout(2, 1, 0, 0));

        result.setBorder(BorderFactory.createTitledBorder("Context Restriction"));
        JPanel namePan = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // The group makes the two restriction modes exclusive.
        ButtonGroup bg = new ButtonGroup();

        // Type 8 means restriction by tag name and 7 means by XPath. For any other value neither
        // button starts selected and the tag-name side is filled with contextDef, yet updateRule
        // treats the rule as XPath because nameSelCh is unselected.
        nameSelCh = new JRadioButton("by tag name", editedRec.contextType
                == 8);
        nameSelCh.setMargin(new Insets(0, 0, 0, 0));
        nameSelCh.addActionListener(this);
        bg.add(nameSelCh);
        namePan.add(nameSelCh);
        contextNameLab = new JLabel(" Name: ");
        namePan.add(contextNameLab);
        tagNameF = new ClarkTextField(20);
        namePan.add(tagNameF);

        JPanel xpathPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The trailing spaces pad the label and are part of the action command that
        // actionPerformed matches.
        JRadioButton xpathSelCh = new JRadioButton("by xpath    ",
                editedRec.contextType == 7);

        xpathSelCh.addActionListener(this);
        xpathSelCh.setMargin(new Insets(0, 0, 0, 0));
        bg.add(xpathSelCh);
        xpathPan.add(xpathSelCh);
        contextXPathLab = new JLabel(" XPath: ");
        xpathPan.add(contextXPathLab);
        xpathContextF = new ClarkComboBox();
        xpathContextF.setPreferredSize(new Dimension(350, 22));
        xpathPan.add(xpathContextF);
        // Only the chosen mode's field receives contextDef; the other field stays empty and
        // disabled.
        if (editedRec.contextType == 7) {
            contextNameLab.setEnabled(false);
            tagNameF.setEnabled(false);
            xpathContextF.setText(editedRec.contextDef);
        }
        else {
            contextXPathLab.setEnabled(false);
            xpathContextF.setEnabled(false);
            tagNameF.setText(editedRec.contextDef);
        }
        result.add(namePan);
        result.add(xpathPan);
        result.setMaximumSize(new Dimension(800, 50));
        return result;
    }

    /**
     *      It handles selected events and applies them in the dialog.
     *      @param e The corresponding action event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Commands are matched on button text, so changing a label changes which branch runs.
        // Cancel clears resultRec, so isConfirmed then reports false.
        if (e.getActionCommand().equals("Cancel")) {
            dispose();
            resultRec = null;
            return;
        }
        if (e.getActionCommand().equals("OK")) {
            // Any exception from updateRule, including its pattern and XPath errors, is shown to
            // the user. The dialog then stays open and resultRec is left unchanged.
            try {
                updateRule();
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(),
                        "Invalid Rule", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace(System.err);
                return;
            }
            dispose();
            return;
        }
        // The combo box event carries no button text, so it is recognised by its source.
        // sliderPanel is null while the constructor is still selecting the initial shape.
        if (e.getSource() == shapeChooser && sliderPanel != null) {
            sliderPanel.setVisible(shapeChooser.getSelectedIndex() == 1);
        }
        // Ticking or clearing the box only enables or disables the colour button; the fill itself
        // is reapplied in the preview redraw below.
        if (e.getActionCommand().equals("Background:")) {
            fillColorB.setEnabled(useFillCol.isSelected());
        }
        // Switching mode only toggles fields and returns before the preview redraw, because the
        // context restriction does not affect the preview.
        if (e.getActionCommand().equals("by tag name")) {
            contextNameLab.setEnabled(true);
            tagNameF.setEnabled(true);
            contextXPathLab.setEnabled(false);
            xpathContextF.setEnabled(false);
            return;
        }
        if (e.getActionCommand().equals("by xpath    ")) {
            contextNameLab.setEnabled(false);
            tagNameF.setEnabled(false);
            contextXPathLab.setEnabled(true);
            xpathContextF.setEnabled(true);
            return;
        }
        // A null from the font dialog means it was dismissed, and the current name is kept.
        if (e.getActionCommand().equals("Change")) {
            FontDialog fd = new FontDialog(this, fontNameF.getText());
            String newFont = fd.showDialog();

            if (newFont != null) {
                fontNameF.setText(newFont);
            }
        }
        // All four colour buttons share this branch. The clicked button is found through the event
        // source, and its current colour is offered as the starting value.
        if (e.getActionCommand().equals("Select")) {
            Color col = ((JButton)e.getSource()).getBackground();

            col = JColorChooser.showDialog(this, "Choose a color", col);
            // A dismissed chooser (null) or an unchanged colour returns early without a redraw.
            if (col == null || col.equals(((JButton)e.getSource()).getBackground())) {
                return;
            }
            ((JButton)e.getSource()).setBackground(col);
        }
        // because sometimes it is invoked before shapes are constructed...
        if (painted) {
            // Shape changes, the check box, font changes, Enter in a text field and new colours
            // all fall through to this redraw.
            constructTrueShape();
        }
    }

    /**
     *      It reconstructs and repaints a testing graphical structure
     *      according to selected attributes.
     */
    private void constructTrueShape() {
        int fontSize;

        try {
            // Out-of-range sizes are clamped to 5..50 and written back, so the field shows the
            // size actually used; for example, "80" becomes 50. Unparsable text reverts to the
            // rule's original size.
            fontSize = Integer.parseInt(fontSizeF.getText());
            if (fontSize > 50) {
                fontSize = 50;
                fontSizeF.setText("50");
            }
            if (fontSize < 5) {
                fontSize = 5;
                fontSizeF.setText("5");
            }
        }
        catch (Exception e) {
            fontSize = editedRec.fontSize;
            fontSizeF.setText("" + fontSize);
        }

        int fontStyle;

        switch (styleSel.getSelectedIndex()) {
            case 0:
                fontStyle = Font.PLAIN;
                break;
            case 1:
                fontStyle = Font.BOLD;
                break;
            case 2:
                fontStyle = Font.ITALIC;
                break;
            default:
                fontStyle = Font.BOLD + Font.ITALIC;
        }

        SVGText svgText = new SVGText();

        // A fixed sample string is measured in the chosen font, and the shape is then sized around
        // it.
        svgText.text = "AaBbCc";
        svgText.font = new Font(fontNameF.getText(), fontStyle, fontSize);
        svgText.setColor(textColBut.getBackground());
        FontMetrics fms = monitor.getFontMetrics(svgText.font);
        int txtLen = SwingUtilities.computeStringWidth(fms, svgText.text);

        // The height spans the maximum ascent plus the maximum descent, and the descent is also
        // stored on the text object.
        int txtHeight = fms.getMaxDescent() + fms.getMaxAscent();

        svgText.setWidth(txtLen);
        svgText.setHeight(txtHeight);
        svgText.descent = fms.getMaxDescent();

        SVGShape shape;

        // Index 1 also starts as a plain SVGRect; its corner radii are set further down, once its
        // size is known.
        switch (shapeChooser.getSelectedIndex()) {
            case 0:
                shape = new SVGRect();
                break;
            case 1:
                SVGRect myShape = new SVGRect();
                
                shape = myShape;
                break;
            default:
                shape = new SVGOval();
                break;
        }

        // The default of 2 is kept when the text does not parse, and the field is then left as
        // typed. Values above 15 become 15 and negative values become 1, while 0 is accepted.
        int strokeWidth = 2;

        try {
            strokeWidth = Integer.parseInt(strokeWidthF.getText());
            if (strokeWidth > 15) {
                strokeWidth = 15;
                strokeWidthF.setText("15");
            }
            if (strokeWidth < 0) {
                strokeWidth = 1;
                strokeWidthF.setText("1");
            }
        }
        catch (Exception e) {
        // Ignored...
        }

        shape.setStroke(strokeWidth);
        shape.setColor(strokeBut.getBackground());
        if (useFillCol.isSelected()) {
            shape.setFill(fillColorB.getBackground());
        }
        // Geometry traced for text 46 px wide and 15 px high: the shape sits at (10,10), with
        // width 46+14=60 and height 15+15/3+4=24.
        shape.setX(10);
        shape.setY(10);
        shape.setWidth(txtLen + 14);
        shape.setHeight(txtHeight + txtHeight / 3 + 4);

        if (shapeChooser.getSelectedIndex() == 1) {
            int percent = slider.getValue();
            // The radius is a percentage of the shorter side. For the 60x24 shape at 20%, that is
            // 24*20/100=4 pixels (integer division), used for both rx and ry.
            int rad = Math.min(shape.getWidth(), shape.getHeight()) * percent / 100;

            ((SVGRect)shape).rx = rad;
            ((SVGRect)shape).ry = rad;
        }
        svgText.setX(17);
        // The text starts 7 px inside the shape's left edge. Its y is the shape's vertical middle
        // plus half the text height: 10+24/2+15/2=29 in the example.
        svgText.setY(10 + shape.getHeight() / 2 + txtHeight / 2);

        // The image adds a margin around the shape: 46+30=76 by 24+20=44 in the example, leaving 6
        // px right of the shape's right edge at 70 and 10 px below its bottom at 34.
        BufferedImage img = new BufferedImage(txtLen + 30, shape.getHeight() + 20,
                BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = (Graphics2D)img.getGraphics();

        g.setColor(SysInfo.getInstance().getSVGBGColor());
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        if (SysInfo.getInstance().isSVGAntialise()) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        shape.draw(g);
        // Antialiasing applies only to the outline, and only when enabled in the settings; the
        // text is always drawn with it off.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        svgText.draw(g);
        monitor.setIcon(new ImageIcon(img));
    }

    /**
     *      It returns the result layout rule (modified or original).
     *      @return The result layout rule (modified or original).
     */
    public LayoutRec getResult() {
        // Returns null after Cancel or before a successful OK. When nothing changed, it returns
        // the same object that was passed in.
        return resultRec;
    }

    /**
     *      It returns true if there was a modification in the edited rule.
     *      @return True if there was a modification in the edited rule.
     */
    public boolean isModified() {
        // Tests object identity, which relies on updateRule storing editedRec itself when nothing
        // changed. After Cancel, resultRec is null and so also differs; the answer is therefore
        // meaningful only together with isConfirmed.
        return resultRec != editedRec;
    }

    /**
     *      It returns true if there was no canceling.
     *      @return True if there was not a canceling.
     */
    public boolean isConfirmed() {
        return resultRec != null;
    }

    /**
     *      It updates the edited rule according to selected attributes.
     *      @return True if the rule was modified.
     */
    private boolean updateRule() throws Exception {
        boolean modif = false;
        // All edits go to a copy, and editedRec is only compared against, so a failed check leaves
        // the caller's rule untouched.
        LayoutRec layoutRec = editedRec.cloneRec();

        if (editedRec.shapeType != shapeChooser.getSelectedIndex()) {
            modif = true;
            layoutRec.shapeType = (byte)shapeChooser.getSelectedIndex();
        }
        // The new radius is copied whenever it differs, but it counts as a change only if the
        // original rule was already a rounded rectangle. A switch to that shape is caught by the
        // shape-type check above.
        if (editedRec.radius != slider.getValue()) {
            layoutRec.radius = slider.getValue();
            if (editedRec.shapeType == 1) {
                modif = true;
            }
        }

        int newStrokeWidth;

        try {
            // Uses the same clamping as the preview (above 15 to 15, negative to 1), so the value
            // fits the byte cast. Unparsable text keeps the copy's original width.
            newStrokeWidth = Integer.parseInt(strokeWidthF.getText());
            if (newStrokeWidth > 15) {
                newStrokeWidth = 15;
            }
            if (newStrokeWidth < 0) {
                newStrokeWidth = 1;
            }
            if (newStrokeWidth != editedRec.strokeWidth) {
                modif = true;
                layoutRec.strokeWidth = (byte)newStrokeWidth;
            }
        }
        catch (Exception e) {
        // Ignored...
        }
        if (!editedRec.stroke.equals(strokeBut.getBackground())) {
            modif = true;
            layoutRec.stroke = strokeBut.getBackground();
        }
        // The fill is always written to the copy. The comparison runs only while no change has
        // been found yet, because once modif is true it can no longer change the outcome.
        if (useFillCol.isSelected()) {
            if (!modif) {
                modif = editedRec.fill == null
                        || !editedRec.fill.equals(fillColorB.getBackground());
            }
            layoutRec.fill = fillColorB.getBackground();
        }
        else {
            if (!modif) {
                modif = editedRec.fill != null;
            }
            layoutRec.fill = null;
        }
        if (!editedRec.parentArc.equals(parArcBut.getBackground())) {
            modif = true;
            layoutRec.parentArc = parArcBut.getBackground();
        }

        int newParentArcWidth;

        try {
            newParentArcWidth = Integer.parseInt(parentArcWidthF.getText());
            // Out-of-range widths fall back to 2 rather than being clamped, so 20 becomes 2, not
            // 15.
            if (newParentArcWidth > 15 || newParentArcWidth < 0) {
                newParentArcWidth = 2;
            }
            if (newParentArcWidth != editedRec.parentArcWidth) {
                modif = true;
                layoutRec.parentArcWidth = (byte)newParentArcWidth;
            }
        }
        catch (Exception e) {
            layoutRec.parentArcWidth = editedRec.parentArcWidth;
        }
        // The pattern is parsed only when its text changed. A parse failure is rethrown with a
        // readable prefix, and actionPerformed shows it while keeping the dialog open.
        if (!editedRec.label_expr.equals(patternF.getText())) {
            try {
                layoutRec.label_expr = patternF.getText();
                layoutRec.compiled_label = TreeLayoutManager
                        .parsePattern(layoutRec.label_expr, 0).toArray();
                modif = true;
            }
            catch (Exception e) {
                throw new Exception("Error in label pattern:\n" + e.getMessage());
            }
        }
        if (!editedRec.textCol.equals(textColBut.getBackground())) {
            modif = true;
            layoutRec.textCol = textColBut.getBackground();
        }

        int fontSize;

        try {
            // Uses the same 5..50 clamp as the preview; unparsable text leaves the copy's size
            // unchanged.
            fontSize = Integer.parseInt(fontSizeF.getText());
            if (fontSize > 50) {
                fontSize = 50;
            }
            if (fontSize < 5) {
                fontSize = 5;
            }
            if (fontSize != editedRec.fontSize) {
                modif = true;
                layoutRec.fontSize = fontSize;
            }
        }
        catch (Exception e) {
        // Ignored...
        }
        if (!editedRec.fontName.equals(fontNameF.getText())) {
            modif = true;
            layoutRec.fontName = fontNameF.getText();
        }

        int fontStyle;

        switch (styleSel.getSelectedIndex()) {
            case 0:
                fontStyle = Font.PLAIN;
                break;
            case 1:
                fontStyle = Font.BOLD;
                break;
            case 2:
                fontStyle = Font.ITALIC;
                break;
            default:
                fontStyle = Font.BOLD + Font.ITALIC;
        }
        if (editedRec.fontStyle != fontStyle) {
            modif = true;
            layoutRec.fontStyle = fontStyle;
        }
        // The Font object is rebuilt from the copy's name, style and size even when none of them
        // changed.
        layoutRec.font = new Font(layoutRec.fontName, layoutRec.fontStyle, layoutRec.fontSize);
        String newChildDef = childDefF.getText();

        // Whitespace-only input means there is no child definition and becomes null.
        if (newChildDef.trim().length() == 0) {
            newChildDef = null;
        }
        // When both values are set, they are compared by content and only a changed expression is
        // compiled. Otherwise at least one is null, so reference inequality below means exactly
        // one side is null: a definition was added or removed.
        if (newChildDef != null && editedRec.childDef != null) {
            if (!editedRec.childDef.equals(newChildDef)) {
                modif = true;
                layoutRec.childDef = newChildDef;
                try {
                    layoutRec.childExpr = MainXPath.compile(layoutRec.childDef);
                }
                catch (ParseException pe) {
                    throw new Exception("Invalid child definition expression:\n"
                            + pe.getMessage());
                }
            }
        }
        else if (newChildDef != editedRec.childDef) {
            modif = true;
            layoutRec.childDef = newChildDef;
            if (newChildDef != null) {
                try {
                    layoutRec.childExpr = MainXPath.compile(layoutRec.childDef);
                }
                catch (ParseException pe) {
                    throw new Exception("Invalid child definition expression:\n"
                            + pe.getMessage());
                }
            }
        }

        // 8 = restriction by tag name, 7 = restriction by xpath
        byte newType = nameSelCh.isSelected()
                ? (byte) 8 : (byte) 7;

        if (newType != editedRec.contextType) {
            modif = true;
            layoutRec.contextType = newType;
        }

        String newRestr = null;

        if (newType == 8) {
            newRestr = tagNameF.getText();
            // Any result from testName other than -1 rejects the tag name and stops OK.
            if (Validator.testName(newRestr) != -1) {
                throw new Exception("Invalid context restriction tag '" + newRestr + "'!");
            }
        }
        else {
            // The XPath restriction is compiled on every OK, even when unchanged, so an invalid
            // stored expression blocks confirmation. The compiled form goes to the copy, which is
            // dropped if nothing changed.
            newRestr = xpathContextF.getText();
            try {
                layoutRec.contextExpr = MainXPath.compile(newRestr);
            }
            catch (ParseException pe) {
                throw new Exception("Invalid context restriction expression:\n"
                        + pe.getMessage());
            }
        }
        // equals is called on the entered text, so a null stored contextDef compares unequal and
        // counts as a change.
        if (!newRestr.equals(editedRec.contextDef)) {
            modif = true;
            layoutRec.contextDef = newRestr;
        }
        // Storing editedRec itself when nothing changed is what lets isModified compare by
        // identity.
        resultRec = modif ? layoutRec : editedRec;
        return modif;
    }

    /**
     *      It updates the corner radius percent monitor.
     */
    private void updatePercMonitor() {
        // Called from the slider listener on every value change, before the preview redraw.
        percMonitor.setText(" " + slider.getValue() + "%");
    }
}
