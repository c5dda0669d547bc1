/*
 * Wrapped plain-text view for the XML document that picks each run's paint colour. It starts from
 * the foreground of the styled leaf element at the run's start. When the document's language
 * markup uses a colour scheme, the colour of the PosTree node at that offset replaces it. For
 * element nodes the scheme colour applies only to runs whose style defines "T", and the selected
 * and unselected paths apply the same rule.
 */
package clark.editor.XMLText;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.Utilities;
import javax.swing.text.WrappedPlainView;

import org.w3c.dom.Node;

/**
 * WrappedPlainView that uses different colour for XML tags.
 */

class ColorView extends WrappedPlainView {
  
  ColorView(Element e){
    super(e);
  }
  
  protected int drawSelectedText(Graphics g,int x,int y,int start,int end)  throws BadLocationException {
    Segment lineBuffer=new Segment();
    XMLTextDocument doc=(XMLTextDocument)getDocument();
    // Only the run's start offset is used for the style and node lookup, so a run is painted in a
    // single colour.
    doc.getText(start,end-start,lineBuffer);
    Element ce = doc.getParagraphElement(start);
    ce=ce.getElement(ce.getElementIndex(start));  
    Color c = StyleConstants.getForeground(ce.getAttributes());
    
    // showing language markup colors ?
    if (doc.lm.isUsingColorScheme()) { // no colour scheme - no special colors
      PosTree pt = PosTree.getPosTree(doc.posTree,start);
      if (pt!=null) {
        Color newC = doc.lm.getColor(pt.node);
        if ((newC!=null)&&(!(pt.node.getNodeType()==Node.ELEMENT_NODE)||(ce.getAttributes().isDefined("T"))))
          c = newC;
      }
    }
    
    g.setColor(c);                  
    // drawTabbedText returns the x position after the drawn text, as the view expects.
    return Utilities.drawTabbedText(lineBuffer,x,y,g,this,start);
  }
  
  /**
   * Uses the same colour rule as drawSelectedText.
   */
  protected int drawUnselectedText(Graphics g,int x,int y,int start,int end) throws BadLocationException {
    Segment lineBuffer=new Segment();
    XMLTextDocument doc=(XMLTextDocument)getDocument();
    doc.getText(start,end-start,lineBuffer);
    Element ce=doc.getParagraphElement(start);
    ce=ce.getElement(ce.getElementIndex(start));
    Color c = StyleConstants.getForeground(ce.getAttributes());
    
    // showing language markup colors ?
    if (doc.lm.isUsingColorScheme()) { // no colour scheme - no special colors
      PosTree pt = PosTree.getPosTree(doc.posTree,start);
      if (pt!=null) {
        Color newC = doc.lm.getColor(pt.node);
        if ((newC!=null)&&(!(pt.node.getNodeType()==Node.ELEMENT_NODE)||(ce.getAttributes().isDefined("T"))))
          c=newC;
      }
    }
    
    g.setColor(c);      
    return Utilities.drawTabbedText(lineBuffer,x,y,g,this,start);
  }
    
}
