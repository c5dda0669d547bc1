package clark.tokenizer;

import clark.dtd.DTDImpl;
import clark.editor.ClarkEditor;
import clark.memory.Memory;

import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * Asks the user to pick one of the registered tokenizers.
 */
public class TokenizerChooser {
  private String label;

  public TokenizerChooser(String label) {
    this.label = label;
  }

  /**
   * @return the chosen tokenizer name, or null when the user cancels
   */
  public String showDialog() {
    LinkedList<String> names = new LinkedList<String>();
    for (String name : Memory.getMemory().getTokenizersNames())
      DTDImpl.insertElementInList(names, name);
    // With no registered tokenizer there is no dialog and null comes back, as for cancel.
    if (names.isEmpty())
      return null;
    // The first name is preselected; cancel gives null.
    Object choice = JOptionPane.showInputDialog(ClarkEditor.clarkFrame, label, "Tokenizer",
        JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.getFirst());
    return (String) choice;
  }
}
