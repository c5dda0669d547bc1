/*
 * Text area that passes each key event to KeyboardManager.check4keys, then, while
 * ClarkRuntime.auxKeyboardInUse is set, swaps the character through getAuxChar before normal
 * handling.
 */
package clark.extract;

import clark.common.ClarkRuntime;
import clark.editor.KeyboardManager.KeyboardManager;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

class ATextArea extends JTextArea {
	public ATextArea(String text){
	super(text);
	}

	protected void processKeyEvent(KeyEvent e){
	KeyboardManager.check4keys(e);
	if (ClarkRuntime.auxKeyboardInUse)
		e.setKeyChar(KeyboardManager.getAuxChar(e.getKeyChar()));
	super.processKeyEvent(e);
	}
}
