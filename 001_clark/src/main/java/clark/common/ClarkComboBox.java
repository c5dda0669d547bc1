package clark.common;

import clark.editor.ClarkEditor;
import clark.editor.ClarkTextField;
import clark.info.SysInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Custom component, extending ClarkTextField with combo box functionality. It
 * shows a history of values in a pop-up list, and has an editable text field.
 * 
 */
public class ClarkComboBox extends JPanel implements ActionListener, ListSelectionListener {
    
    private static final short XPATH_FIELD = 1;
    private static final short URL_FIELD = 2;
    private static final short GRAMMAR_FIELD = 3;
    
    /**
     * Selects which history getText records into. Only the URL factory changes it, and
     * GRAMMAR_FIELD records nothing.
     */
    short type = XPATH_FIELD;
    
    ClarkTextField field;
    private JDialog win;
    private JList list;
    private JButton but;
    
    /**
     * Constructor of ClarkComboBox.
     */
    public ClarkComboBox() {        
        // The list is created by the delegated constructor, so it can be filled here.
        this(null, -1);
        setListData(SysInfo.getInstance().getXPathHistory());
    }
    
    /**
     * Constructor of ClarkComboBox.
     * @param defText default text
     */
    public ClarkComboBox(String defText) {        
        this(defText, -1);
        setListData(SysInfo.getInstance().getXPathHistory());
    }
    
    /**
     * Constructor of ClarkComboBox.
     * @param length field length
     */
    public ClarkComboBox(int length) {        
        this(null, length);
        setListData(SysInfo.getInstance().getXPathHistory());
    }
    
    /**
     * Creates url combo box.
     * @return ClarkComboBox
     */
    public static ClarkComboBox createURLComboBox() {
        // Uses the two-argument constructor so the XPath history is not loaded just to be replaced
        // by the URL history.
        ClarkComboBox cb = new ClarkComboBox(null, -1);
        cb.setListData(SysInfo.getInstance().getUrlHistory());
        cb.type = URL_FIELD;
        cb.field.enableXPathAware(false);
        
        return cb;
    }
    
    /**
     * Creates new ClarkComboBox.
     * @param defText default text
     * @param length field length
     */
    public ClarkComboBox(String defText, int length) {        
        this(defText, length, "History");
    }
    
    /**
     * Creates new ClarkComboBox.
     * @param defText default text
     * @param length field length
     * @param title title of pop-up
     */
    protected ClarkComboBox(String defText, int length, String title) {
        
        if (length < 0) {
            field = new ClarkTextField();
        } else {
            field = new ClarkTextField(length);
        }
        
        field.enableXPathAware(true);
        if (defText != null) {
            field.setText(defText);
        }
        field.setBackground(Color.white);
        add(field);
        
        but = new JButton(ClarkRuntime.getJarLoader().loadPic("resources/pic/pop.gif"));
        but.addActionListener(this);
        but.setActionCommand("pop");
        add(but);
        
        win = new JDialog(ClarkEditor.clarkFrame, title, true);
        
        list = new JList();
        list.addListSelectionListener(this);
        win.getContentPane().add(new JScrollPane(list));
    }
    
    /**
     * Sets pop up list data.
     * @param data list data
     */
    public void setListData(Vector data) {
        list.setListData(data);
    }
    
    /**
     * Called when the selected value is changed.
     * @param e event
     */
    public void valueChanged(ListSelectionEvent e) {
        // Clearing the selection also fires this event; returning keeps the field from being set
        // to null.
        if (list.getSelectedValue() == null) {
            return;
        }
        field.setText((String) list.getSelectedValue());
        // Closing the pop-up on a pick ends its modal wait in actionPerformed.
        win.dispose();
    }
    
    /**
     * Sets preferred size.
     * @param d dimension
     */
    public void setPreferredSize(Dimension d) {
        // The button is a square with side d.height and the field takes the remaining width, e.g.
        // 300x24 gives a 276x24 field and a 24x24 button.
        field.setPreferredSize(new Dimension((int) (d.getWidth() - d.getHeight()), (int) (d.getHeight())));
        but.setPreferredSize(new Dimension((int) (d.getHeight()), (int) (d.getHeight())));
    }
    
    /**
     * If boolean is true - enables component, if false - disables component.
     * @param boo enabled state
     */
    public void setEnabled(boolean boo) {
        field.setEnabled(boo);
        but.setEnabled(boo);
        field.setBackground(boo ? Color.white : Color.gray);
        super.setEnabled(boo);
    }
    
    /**
     * Gets text.
     * @return text
     */
    public String getText() {
        // Every call with non-blank text records it in the history for this box's type, so reading
        // the value has a side effect.
        String xp = field.getText().trim();
                
        if (xp.length() > 0) {
            switch (type) {
                case XPATH_FIELD:
                    SysInfo.getInstance().updateXPathHistory(xp);
                    break;
                case URL_FIELD:
                    SysInfo.getInstance().updateUrlHistory(xp);
                    break;
            }
        }
        
        return xp;
    }
    
    /**
     * Sets text
     * @param text text
     */
    public void setText(String text) {
        field.setText(text);
    }
    
    /**
     * Shows or hides the pop-up list.
     * @param e event
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("pop")) {
            if (win.isVisible()) {
                win.dispose();
                return;
            }
            // Grammar pop-ups are 200 px wider than the field.
            if (type == GRAMMAR_FIELD) {
                win.setSize(new Dimension(field.getWidth() + 200, 200));
            } else {
                win.setSize(new Dimension(field.getWidth(), 200));
            }
            win.setLocationRelativeTo(field);
            int locx = win.getLocation().x;
            if (type == GRAMMAR_FIELD) {
                locx += 100;
            }
            // After centring on the field, moving down by (popup height + field height) / 2 puts
            // the popup's top at the field's bottom edge, e.g. 110 px for a 200 px popup under a
            // 20 px field. For grammar the +100 cancels the centring offset of the extra 200 px,
            // so the left edges line up.
            win.setLocation(locx, win.getLocation().y + (win.getHeight() + field.getHeight()) / 2);
            // Modal, so this blocks until a value is picked or the window is closed.
            win.setVisible(true);
        }
    }
}
