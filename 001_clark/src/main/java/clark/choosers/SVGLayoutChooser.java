package clark.choosers;

import clark.memory.Memory;

import java.util.Vector;

import javax.swing.JFrame;

public class SVGLayoutChooser extends AbstractChooser
{
private String currentLayout;

//-------------------------------------

/**
 * Creates a new layout chooser with the given layout preselected
 */
public SVGLayoutChooser(JFrame owner, String current)
  {
  super(owner, "Choose a layout");
  currentLayout = current;
  }

//-------------------------------------

/**
 * Calls its parent <I>showDialog</I>
 * to display the layout chooser
 * @return the name of the layout chosen by the user
 */
public String showDialog()
  {
  // The names are copied so that sortIt reorders the copy, not the collection held by Memory.
  Vector layoutNames = new Vector(Memory.getMemory().getGraphLayoutNames());
  sortIt(layoutNames);
  
  // If currentLayout is null or not in the list, the first layout is preselected.
  super.showDialog(layoutNames, currentLayout);
  
  return result;
  }

}
