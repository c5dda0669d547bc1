package clark.editor.XMLMessage;

import clark.editor.ClarkEditor;
import clark.editor.KeyboardManager.KeyboardManager;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.events.TopicSubscriber;
import clark.info.SysInfo;
import clark.memory.Memory;
import clark.validator.Errors;
import clark.validator.GUIValidator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * This class represents a list that shows messages from validation process.
 */
public class XMLMessage
    extends JList implements TopicSubscriber, TopicPublisher, ActionListener
{

  XMLListModel model;
  XMLMessage xmlMessage = this;
  /**
   * Shared by every instance: while true, topicOnMessage drops all events, so no list is refilled.
   */
  public static boolean lockEvents=false;

  /**
   * Constructs new XMLMessage.
   */
  public XMLMessage()
  {
    model = new XMLListModel();
    setModel(model);
    DefaultListCellRenderer colorRenderer =
        new DefaultListCellRenderer()
    {
      public Component getListCellRendererComponent(JList list, Object value,
                                                    int index, boolean
                                                    isSelected,
                                                    boolean cellHasFocus)
      {
        Component c = super.
            getListCellRendererComponent(list, value,
                                                        index,
                                                        isSelected,
                                                        cellHasFocus);
        // Each row is colored by its own error mask; getMaskColor returns null for any value other
        // than a single bit from 1 to 32.
        short colorMask = model.getColorMask(index);
        setForeground(getMaskColor(colorMask));
        return c;
      }
    };
    xmlMessage.setCellRenderer(colorRenderer);

    MouseListener mouseListener = new MouseAdapter()
    {
      // click is performed on list element
      public void mouseClicked(MouseEvent e)
      {
        // A double click on a non-empty list is handed to clicked() with the click location.
        if (e.getClickCount() >= 2)
        {
          if (model.getSize() != 0)
              ( (XMLMessage) e.getSource()).clicked(e.getPoint());
        } else { // menu for list
          // A single right click opens a popup whose item text must stay "Options", because
          // actionPerformed matches on that command string.
          if ( (e.getModifiers() & e.BUTTON3_MASK) != 0)
          {
            JPopupMenu pop = new JPopupMenu();
            JMenuItem item = new JMenuItem("Options");
            item.addActionListener(xmlMessage);
            pop.add(item);
            int x = e.getX();
            int y = e.getY();
            pop.show(xmlMessage, x, y);
            return;
          }
        }
      }
    };
    addMouseListener(mouseListener);
    setSelectionBackground(new java.awt.Color(204, 204, 255));
    setBackground(java.awt.Color.white);
  }

  /**
   * Handles events on topics which this list has been subscribed to.
   * @param source trigering <code>ClarkEvent</code> to be processed.
   */
  public void topicOnMessage(ClarkEvent source)
  {
    if (lockEvents) return;

    switch (source.getType()) {
      // Event 2008 carries the validator output under "ERRORS"; actionPerformed republishes the
      // same event after the filter changes.
      case 2008:
        model.setErrors( (Errors) source.dataGet("ERRORS"));
        break;
        default: break;
    }
  }

  /**
   * Selects the most important error for <code>node</code> from arrayList
   * <code>errors</code>. Errors in
   * <code>errors</code> are those returned by validator (as a result of event
   * 2008) and are filtered according <code>SysInfo.getInstance().getMask()</code>.
   * Then if there is error, is selected in list.
   * @param node selects error for this <code>Node</code>, if not found this
   * represents parent of attribute from which are constructed errors.
   * @param errors output of validator.
   */
  public void selectError(Node node, Errors errors)
  {
    // With an empty list nothing is selected, even if errors holds entries for node.
    if (model.getSize() == 0)
      return;
    int row = model.getIndexOfRef(node);
    // When node has no row yet, its errors are fetched through the current filter mask; null means
    // none pass, so any old selection is cleared.
    if (row == -1)
    {
      // primary try if there any errors
      Object[][] err = errors.getErrorsForNode(node, SysInfo.getInstance().
                                               getMask());
      if (err == null) {
        this.clearSelection();
        return;
      }
      // adding errors for node
      row = 0;
      model.addErrorsForNode(node, err);
    }
    setSelectedIndex(row);
    ensureIndexIsVisible(row);
  }

  /**
   * React to click on this list.
   * @param point represents location of click.
   */
  public void clicked(Point point)
  {
    // JList maps a click below the last row to the nearest row and returns -1 only for an empty
    // model.
    int pos = locationToIndex(point);
    Object ref = model.getReferenceAt(pos);
    if (ref == null) return;

    // element owning the attribute
    if (ref instanceof Attr)
        ref = ((Attr)ref).getOwnerElement();
    if (ref == null) return;

    Hashtable info = new Hashtable();
    info.put("NODE", ref);
    // Event 2007 carries the clicked node under "NODE" for the current document.
    ClarkEvent e = new ClarkEvent(2007,
                                   Memory.getMemory().getCurrent(),
                                  0, true, this, info);
    ClarkEditor.EVENT_MANAGER.topicPublish(e);
  }

  protected void processKeyEvent(KeyEvent e)
  {
    // The keyboard manager sees each key before the list's own handling.
    KeyboardManager.check4keys(e);
    super.processKeyEvent(e);
  }

  public void topicHandleResponse(ClarkEvent source, ClarkEvent response)
  {
  }

  /**
   * Clears this list.
   */
  public void clear() {
    model.clear();
  }

  /**
   * On action from popup menu.
   * @param e event sent after menu is closed.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().equals("Options")) {
      // The refilter below runs after the dialog constructor returns and uses the mask set at that
      // time.
      new FilterOptionsDialog(ClarkEditor.clarkFrame);
      // validate anew errors with new filter mask
      if (Memory.getMemory().getCurrent() != null) {
        Hashtable info = new Hashtable();
        info.put("ERRORS", GUIValidator.getCurrentErrors());
        ClarkEvent event = new ClarkEvent(2008,
                                          Memory.getMemory().getCurrent(),
                                          0, true,
                                          ClarkEditor.clarkFrame, info);
        ClarkEditor.EVENT_MANAGER.topicPublish(event);
      }
    }
  }

  /**
   * @param mask
   * @return color for given mask
   */
  public static java.awt.Color getMaskColor(short mask)
  {
    // Masks are single bits; a combined mask such as 3 falls to default and gives null.
    switch (mask)
    {
      case 1:
        return SysInfo.getInstance().getElMislacedColor();
      case 2:
        return SysInfo.getInstance().getElUnknownColor();
      case 4:
        return SysInfo.getInstance().getElOthersColor();
      case 8:
        return SysInfo.getInstance().getAttrIDIDRefColor();
      case 16:
        return SysInfo.getInstance().getAttrOthersColor();
      case 32:
        return SysInfo.getInstance().getConstraintsColor();
      default:
        return null;
    }
  }
}
