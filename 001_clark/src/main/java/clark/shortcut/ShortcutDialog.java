/*
 * Modal dialog for editing key bindings. It copies the shortcut manager's Hashtable into three
 * parallel vectors, where index i in each is one binding, and shows them through
 * ShortcutTableModel. Add and Edit open a ShortcutEditor and write its result back unless it was
 * cancelled. Remove deletes the selected rows. Done rebuilds and saves the manager's map, then
 * refreshes the menu accelerators. Reset reloads the defaults into new vectors and a new model.
 * Cancel closes without writing the vectors back. findAction and findShortcut search for another
 * row with the same key or command, skipping the index passed as current.
 */
package clark.shortcut;

import clark.editor.ClarkEditor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 *   configurating dialog for Shortcut manager
 *   */

public class ShortcutDialog extends JDialog implements ActionListener
{
    /**
     * codes holds key codes, mods holds modifier masks and actions holds ShortCut objects. All
     * three must keep the same length and order, which is why every handler changes all three
     * together.
     */
    Vector codes;
    Vector mods;
    Vector actions;

    private ShortcutTableModel model;
    private JTable table;

    public ShortcutDialog()
    {
        super(ClarkEditor.clarkFrame,"Shortcuts", true);
        // This must run before the model is built, because it creates the vectors the model is
        // given.
        loadShortcuts( ClarkEditor.getShortcutManager().getShortcuts());
        model = new ShortcutTableModel(codes, mods, actions);
        table = new JTable(model);

        // A double-click goes through actionPerformed with "Edit", so it acts exactly like the
        // Edit button on the selected row.
        table.addMouseListener(
            new MouseAdapter()
            {
                public void mouseClicked(MouseEvent event)
                {
                    if (event.getClickCount() > 1)
                    {
                        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Edit"));
                    }
                }
            }
                );

        // A five-row grid: an empty label as a spacer, then three buttons. Wrapping it in a
        // default FlowLayout panel keeps the buttons at their preferred height instead of
        // stretching them to fill the east region.
        JPanel rightPan =  new JPanel(new GridLayout(5, 1, 5, 5));
        rightPan.add(new JLabel());
        JPanel rightPanel = new JPanel();
        rightPanel.add( rightPan);

        JButton addBut = new JButton("Add");
        addBut.addActionListener( this);
        rightPan.add( addBut);

        JButton editBut = new JButton("Edit");
        editBut.addActionListener( this);
        rightPan.add( editBut);

        JButton remBut = new JButton("Remove");
        remBut.addActionListener( this);
        rightPan.add( remBut);

        JPanel bottomPanel = new JPanel();
        JButton doneBut = new JButton("Done");
        getRootPane().setDefaultButton( doneBut);
        doneBut.addActionListener( this);
        bottomPanel.add( doneBut);

        JButton resetBut = new JButton("Reset Shortcuts");
        resetBut.addActionListener( this);
        bottomPanel.add( resetBut);

        JButton cancelBut = new JButton("Cancel");
        cancelBut.addActionListener( this);
        bottomPanel.add( cancelBut);

    // Layout forming
        Container cont = getContentPane();
        cont.setLayout(new BorderLayout());
        cont.add(new JScrollPane(table), BorderLayout.CENTER);
        cont.add(rightPanel, BorderLayout.EAST);
        cont.add(bottomPanel, BorderLayout.SOUTH);
        pack();
        // setSize after pack replaces the packed size with a fixed one.
        setSize(400, 300);
        setLocationRelativeTo( getOwner());
    }

    /**
     * Each map key is one int that packs the key code and modifiers; decodeKey and decodeMods
     * split it apart. Rows follow the Hashtable's enumeration order.
     */
    private void loadShortcuts(Hashtable map)
    {
        codes = new Vector();
        mods = new Vector();
        actions = new Vector();
        Enumeration en = map.keys();
        while (en.hasMoreElements())
        {
            Integer keyCode = (Integer) en.nextElement();
            int theCode=keyCode.intValue();
            codes.add(new Integer(ShortcutManager.decodeKey( theCode)));
            mods.add(new Integer(ShortcutManager.decodeMods( theCode)));
            actions.add( map.get( keyCode));
        }
    }

    /**
     * Clears the manager's map and rebuilds it with makeCode for each row. If two rows pack to the
     * same code, the later row overwrites the earlier one. saveMap then persists the result.
     */
    private void updateShortcuts()
    {
        Hashtable map = ClarkEditor.getShortcutManager().getShortcuts();
        map.clear();
         int theCode;
        for (int i = 0; i < codes.size(); i++) {
            theCode = ShortcutManager.makeCode(((Integer) codes.get(i)).intValue(), ((Integer) mods.get(i)).intValue());
            map.put(new Integer(theCode), actions.get(i));
        }

        ClarkEditor.getShortcutManager().saveMap();
    }

    /**
     * Only MENU_HANDLER rows become accelerators, keyed by their command and built from the row's
     * key code and modifier mask.
     */
    private void updateMenuBarAcceleractors()
    {
        Hashtable newAccels=new Hashtable();
        for (int i=0; i< actions.size(); i++)
        {
            ShortCut sc=(ShortCut)actions.get(i);
            if (sc.getType() ==ShortCut.MENU_HANDLER)
            {
                newAccels.put(sc.getCommand(), KeyStroke.getKeyStroke(((Integer)codes.get(i)).intValue(),
                                     ((Integer)mods.get(i)).intValue()));
            }
        }
        ClarkEditor.clarkFrame.m_menuBar.updateAccelerators(newAccels);
    }

    /**
     * Dispatch compares the action command with the button labels, so those strings must stay
     * identical.
     */
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals("Cancel"))
        {
            dispose();
            return;
        }

        if (event.getActionCommand().equals("Add"))
        {
            ShortcutEditor sce = new ShortcutEditor(this);
            sce.setVisible( true);
            // The result is read as soon as setVisible returns. A cancelled editor leaves the
            // vectors untouched.
            if (sce.isCancelled())
            {
                return;
            }
            codes.add(new Integer(sce.getKeyCode()));
            mods.add(new Integer(sce.getModifiers()));
            actions.add( sce.getAction());
            // The new binding is appended, so the inserted row index is size - 1.
            model.fireTableRowsInserted(codes.size() - 1, codes.size() - 1);
            return;
        }

        if (event.getActionCommand().equals("Edit"))
        {
            int index = table.getSelectedRow();
            if (index == -1) {
                return;
            }

            ShortcutEditor sce = new ShortcutEditor(this,
                    ((Integer)codes.get(index)).intValue(),
                    ((Integer)mods.get(index)).intValue(),
                    (ShortCut)actions.get(index), index);

            sce.setVisible( true);
            if (sce.isCancelled()) {
                return;
            }

            codes.set(index, new Integer(sce.getKeyCode()));
            mods.set(index, new Integer(sce.getModifiers()));
            actions.set(index, sce.getAction());
            model.fireTableRowsUpdated(index, index);
            return;
        }

        if (event.getActionCommand().equals("Remove"))
        {
            int[]index=table.getSelectedRows();
            if (index==null || index.length==0) return;
            // Removal runs from the highest selected index down so that earlier removals don't
            // shift indexes still waiting. For selected rows 1 and 3, removing 3 first keeps 1
            // valid.
            for (int i=index.length-1; i>=0;i--)
            {
                codes.remove(index[i]);
                mods.remove(index[i]);
                actions.remove(index[i]);
                model.fireTableRowsDeleted(index[i], index[i]);
            }
            return;
        }

        if (event.getActionCommand().equals("Done"))
        {
            // The map is rebuilt before the accelerators; both read the same vectors.
            updateShortcuts();
            updateMenuBarAcceleractors();
            dispose();
            return;
        }

        if (event.getActionCommand().equals("Reset Shortcuts"))
        {
            // Nothing reaches the manager until Done. A new model is needed because the old one
            // was built on the replaced vectors.
            loadShortcuts(ShortcutManager.initShortcuts());
            model = new ShortcutTableModel(codes, mods, actions);
            table.setModel(model);
            return;
        }
    }

    /**
     * Returns a description of the first other row with the same key code and modifiers, or null
     * if there is none. Query rows are described by their query list because QueryShortcut passes
     * a null command.
     */
    protected String findAction(int code, int modif, int current)
    {
        for (int i=0; i<codes.size(); i++)
        {
            if (i!=current  && ((Integer)codes.get(i)).intValue()== code && ((Integer)mods.get(i)).intValue()==modif)
            {
                if (((ShortCut)actions.get(i)).getType()==ShortCut.QUERY_HANDLER)
                     return "Queries:"+((QueryShortcut)actions.get(i)).getQueries().toString();
                return ((ShortCut)actions.get(i)).getCommand();
            }
        }
        return null;
    }
    
    /**
     * Returns the modifier text, "+" and the key text for another row bound to the same command.
     * Query and XPath search rows are skipped. A row with a null command prints a message and is
     * passed over.
     */
    protected String findShortcut(String command, int current)
    {
       for (int i=0; i<actions.size(); i++)
        {
            if (i!=current && ((ShortCut)actions.get(i)).getType()!=ShortCut.QUERY_HANDLER &&
                    ((ShortCut)actions.get(i)).getType() != ShortCut.XPATH_SEARCH) 
            {
                if(((ShortCut)actions.get(i)).getCommand()==null)
                    System.err.println("SC error code 304");
                else
                    if (((ShortCut)actions.get(i)).getCommand().equals(command))
                        return KeyEvent.getKeyModifiersText(((Integer)mods.get(i)).intValue())+"+"+
                                KeyEvent.getKeyText(((Integer)codes.get(i)).intValue());
                
            }
        }
        return null;
    }
}
