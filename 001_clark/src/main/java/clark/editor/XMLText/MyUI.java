/*
 * Text-area UI whose create builds a ColorView for each element, so areas using it paint through
 * that view; createUI is the Swing factory hook returning a new instance.
 */
package clark.editor.XMLText;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.View;

public class MyUI extends BasicTextAreaUI {
  
  public View create(Element e){
    return new ColorView(e);
  }

  public static ComponentUI createUI (JComponent ta){
    return new MyUI();
  }
}
