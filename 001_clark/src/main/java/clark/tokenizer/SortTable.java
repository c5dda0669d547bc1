package clark.tokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

// Table with move function
/**
 * This is a JTable with menu to move a row
 */
public class SortTable extends JTable implements ActionListener, MouseMotionListener{
    /** The current position of row */
    private int pos=-1;
    /** The previous position of row */
    private int old=-1;
    
    /** Mouse dragged  */
    public void mouseDragged(MouseEvent e){
        // Dragging swaps the row under the pointer with the row picked up, so the row follows the
        // mouse one swap at a time.
        pos=rowAtPoint(e.getPoint());
          // A drag outside the rows gives -1 and is ignored.
          if(pos!=old && pos!=-1){
            ((SortManager)getModel()).change(pos,old);
            old=pos;
          }
    }

    /** Mouse moved */
    public void mouseMoved(MouseEvent e){}

    /**
     * Costructor
     * @param model SortManager
     */
    public SortTable(SortManager model){
        super(model);
        addMouseMotionListener(this);
	enableEvents(MouseEvent.MOUSE_DRAGGED);
	enableEvents(MouseEvent.MOUSE_PRESSED);
	enableEvents(MouseEvent.MOUSE_RELEASED);
	enableEvents(MouseEvent.MOUSE_CLICKED);
	enableEvents(MouseEvent.MOUSE_MOVED);
    }

    /**
     * Process mouse event. If modifier is RIGHT
     * a popup menu is showed. \n
     * In other cases, the superClass process the modifier
     * @param e MouseEvent
     */     protected void processMouseEvent(MouseEvent e){
      JPopupMenu pop;
      JMenuItem item;
      
      // Right click offers UP unless the row is the first and DOWN unless it is the last; pos
      // stays set for actionPerformed.
      if((e.getModifiers()&InputEvent.BUTTON3_MASK)>0){
        pos=rowAtPoint(e.getPoint());
        pop=new JPopupMenu();
       	if(pos!=0){
          item=new JMenuItem("UP");
          item.addActionListener(this);
          pop.add(item);
        }
        if(pos!=((SortManager)getModel()).last()){
          item=new JMenuItem("DOWN");
          item.addActionListener(this);
          pop.add(item);
        }
        int x=e.getX();
        int y=e.getY();
        pop.show(this,x,y);
      }
      else{
	// The event kind is read from the text before the first comma of paramString.
	String str=e.paramString().substring(0,e.paramString().indexOf(','));
	if(str.equals("MOUSE_PRESSED")){
	  pos=rowAtPoint(e.getPoint());
	  // A press records the starting row for a later drag.
	  old=pos;
	}
      }
      super.processMouseEvent(e);
    }

    /**
     * Action performed. Move a row, up or down
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e){
        if(e.getActionCommand().equals("UP")){
            ((SortManager)getModel()).up(pos);            
            // pos is reset so a stale row is never reused.
            pos=-1;
        }
        if(e.getActionCommand().equals("DOWN")){
            ((SortManager)getModel()).down(pos);
            pos=-1;
        }
    }
}
