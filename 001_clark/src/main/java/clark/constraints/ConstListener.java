package clark.constraints;

import clark.tokenizer.Toke;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.w3c.dom.Node;

/**
 * Renders the choices of a ConstraintsChoiceDialog (a token by its text, a node by its name) and
 * tells the dialog which choice the user is on, so its help text is shown.
 */
public class ConstListener extends DefaultListCellRenderer {
  private ConstraintsChoiceDialog dialog;
  private Object lastShown;

  public ConstListener(ConstraintsChoiceDialog dialog) {
    this.dialog = dialog;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    String text;
    if (value instanceof Toke)
      text = ((Toke) value).getRealVal();
    else if (value instanceof Node)
      text = ((Node) value).getNodeName();
    else
      text = value == null ? "" : value.toString();
    // The renderer runs on every repaint. lastShown (compared by reference) makes sure the dialog
    // is told only when a new selected value is painted, not again for the same one.
    if (isSelected && value != null && value != lastShown) {
      lastShown = value;
      dialog.choiceSelectionChanged(value);
    }
    // The text, not the value, is handed to the default renderer, so tokens and nodes are not
    // shown by toString.
    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
  }
}
