package clark.tokenizer;

import clark.fa.builder.Automaton;

import java.util.Arrays;
import java.util.HashSet;

public class ClarkStack {
  public static final int OBJECT_STACK = 1;
  public static final int INT_STACK = 2;

  Object[] mainArrayObject;
  int topPointerObject;

  int[] mainArrayInt;
  int topPointerInt;

  public ClarkStack(int kindStack) {
	  switch(kindStack)
	  {
		  case OBJECT_STACK:
		  {
			  mainArrayObject = new Object[10];
			  topPointerObject = -1;
		  }break;
		  case INT_STACK:
		  {
			  mainArrayInt = new int[10];
			  topPointerInt = -1;
		  }break;		  
      }
  }   
  public int[] getAllStatesNotForStack()
  {
	  int[] mainArrayInt1 = new int[topPointerInt+1];
	  System.arraycopy(mainArrayInt, 0, mainArrayInt1, 0, topPointerInt+1);
	  return mainArrayInt1;
  }
  public boolean hasElementsInStack()
  {
	  if (topPointerInt == -1)
		  return false;
	  else
		  return true;
  }
  public int getIntForTokanaizer()
  {
	  int current;
	  if (topPointerInt != -1) {
	      current = mainArrayInt[topPointerInt];
	      topPointerInt--;
	      return current;
	    }
	  
	  return -1;
  }
  public void putIntForTokanaizer(int _state)
  {
	  topPointerInt++;
	    if (topPointerInt == mainArrayInt.length) {
	      int[] mainArrayInt1 = new int[mainArrayInt.length + 10];
	      System.arraycopy(mainArrayInt, 0, mainArrayInt1, 0,
	                       mainArrayInt.length);

	      mainArrayInt = mainArrayInt1;

	      mainArrayInt1 = null;   // Not needed any more.
	    }
	    mainArrayInt[topPointerInt] = _state;
  }
  public Object getObject() {
    Object current;

    if (topPointerObject != -1) {
    	
      current = mainArrayObject[topPointerObject];
      mainArrayObject[topPointerObject] = null; 
      topPointerObject--;

      return current;
    }

    return null;
  }
  public void putObject(int state, int try_with_category, int position_in_goal){
	  int object[] = new int [3];
	  object[0] = state;
	  object[1] = try_with_category;
	  object[2] = position_in_goal;
	  put(object);
  }
  public String toStringForObject()
  {
	
	  
	  int[] view = new int[3];  
	System.err.println("In stack has "+topPointerObject+ " items!");
    System.err.println("*********************************");	
	for (int i = 0; i < topPointerObject + 1; i++)
	{
		view = (int[]) mainArrayObject[i];
	System.err.println("\n");

    System.err.println("Item number " + i);
    System.err.println("###############");		
	System.err.println("State "+view[0]);
	System.err.println("Try_with "+view[1]);
	System.err.println("Position in goal "+view[2]);
	}
  
	return null;
	  
  }
  public void clear() {
	  Arrays.fill(mainArrayObject,null);
    topPointerObject = - 1;
	
  }
 
  public void put( Object object) {
    
  	topPointerObject++;
   
    if (topPointerObject == mainArrayObject.length) {
      Object[] mainArrayObject1 = new Object[mainArrayObject.length + 10];
      System.arraycopy(mainArrayObject, 0, mainArrayObject1, 0,
                       mainArrayObject.length);

      mainArrayObject = mainArrayObject1;

      mainArrayObject1 = null;   // Not needed any more.
    }
    mainArrayObject[topPointerObject] = object;
  }
  private char getRealChar(char chFirst, char chSecond)
  {
	  if(chFirst == '\u0006')
		  return chSecond;
	  else
	  return chFirst;
  }
  
  public Object getNoDelete() {
	    Object current;

	    if (topPointerObject != -1) {
	    	
	      current = mainArrayObject[topPointerObject];
	      return current;
	    }
	    return null;
	  }

	  public boolean isEmpty() {
	    if (topPointerObject == -1) {
	      return true;
	    }
	    else
	      return false;
	  }

  public String getPath(Automaton autRoot, HashSet hsAllStatesVar) {
	StringBuffer sbPath = new StringBuffer();
    int[] intCell;
  for (int i = 0; i <= topPointerObject; i++) {
	   intCell = (int[])mainArrayObject[i];
	   sbPath.append(new Integer(intCell[0]));
	   sbPath.append(':');
	 }
  sbPath.deleteCharAt(sbPath.length() - 1);

  return sbPath.toString();
}
}
