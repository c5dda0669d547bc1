/*
 * Pairs a new state number with a set of old states; toString prints "set ---> number".
 */
package clark.fa.builder.minimizeFSA;

import java.util.Set;

public class CoupleHolder{
	
	public int intNewState;
	public Set setOldStates;
	
	
	CoupleHolder(int intNS, Set setOS){
		intNewState = intNS;
		setOldStates = setOS;
	}
	
	public String toString(){
		return setOldStates.toString() + " ---> " + intNewState + "\n";
	}
	
}
