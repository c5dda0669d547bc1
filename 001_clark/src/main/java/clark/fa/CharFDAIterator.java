/*
 * Lists the words of an automaton one at a time through a depth-first walk kept on an explicit
 * stack of frames holding a state, its arcs and the position of the arc being followed, taking
 * arcs in the order getArcs returns them. A word is produced when the top frame's state is final
 * and none of its arcs has been followed yet; the characters chosen at the frames below spell it.
 * hasNext stays true while frames remain.
 */
package clark.fa;

import clark.fa.builder.Automaton;

/**
 * Iterates the FDA.<br>
 * Methode next gives the next word (String) 
 * in alphabet order while hasNext() returns true
 */
public class CharFDAIterator {

	class StackState{
		int state;
		char []arcs;
		int arcPos;
		StackState(int initState, char []initArcs, int initPos){
			state=initState;
			arcs=initArcs;
			arcPos=initPos;
		}
	}



	StackState []stack;
	int top;
	Automaton src;
	
	/**
	 * A root without arcs pushes nothing, so hasNext is false at once even when the root is final.
	 */
	public CharFDAIterator(Automaton matrix){
		src=matrix;
		top=-1;
		stack=new StackState[20];
		char []arcs=src.getArcs(src.getRootState());
		if(arcs.length>0)
			push(src.getRootState(), arcs);
	}

	public String next(){
		if(!hasNext()) return null;
		StackState current=peek();
		while(true){
			// arcPos 0 means the state has been reached but not yet left. Returning to a frame
			// after a descent raises arcPos above 0, so each final state yields its word once.
			if((src.isFinal(current.state))&&(current.arcPos<=0)){
				String result=makeWord();
				getNextState(current);
				return result;
			}
			current=getNextState(current);
			if(current==null) return null;
		}
	}
	
	private StackState getNextState(StackState current){
		//if there are more arcs to go then push next state on stack
		if(current.arcPos>(current.arcs.length-1)){
			pop();
			if(size()==0) return null;
			current=peek();
			current.arcPos++;
			return getNextState(current);
		}
		else{ 
			int nextState=src.getNext(current.state,current.arcs[current.arcPos]);
			char []arcs=src.getArcs(nextState);
			push(nextState,arcs);
			return peek();
		}
	}
	
	private String makeWord(){
		StringBuffer result=new StringBuffer(top);
		for(int i=0;i<top;i++){
			char ch=stack[i].arcs[stack[i].arcPos];
			result.append(ch);
		}
		return result.toString();
	}
	
	private void push(int state,char []arcs){
		StackState newState=new StackState(state,arcs,0);
		top++;
		if(top>=stack.length){
			StackState []newStack=new StackState[top+20];
			System.arraycopy(stack,0,newStack,0,stack.length);
			stack=newStack;
		}
		stack[top]=newState;
	}
	
	private StackState pop(){
		if(top<0) return null;
		top--;
		return stack[top+1];
	}

	private StackState peek(){
		if(top<0) return null;
		return stack[top];
	}

	private int size(){
		return top+1;
	}

	public boolean hasNext(){
		return top>=0;	
	}
}
