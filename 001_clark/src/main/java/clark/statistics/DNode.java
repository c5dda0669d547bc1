/*
 * Binary tree node holding a string value, an occurrence counter, a balance value and left and
 * right child links. It has only getters and setters, so any ordering or balancing of the tree is
 * done by the code that links the nodes.
 */
package clark.statistics;

public class DNode{

	private int balance;
	
	private String value;

	private int counter;

	private DNode left;

	private DNode right;

	/**
	 * Leaves the value and children null and the counter and balance at zero.
	 */
	public DNode(){

	}

	public DNode(String value_, int count, int balance_){
		left=null;
		right=null;
		value=value_;
		balance=balance_;
		counter=count;
	}

	public int getBalance(){
		return balance;
	}

	public String getValue(){
		return value;
	}

	public int getCounter(){
		return counter;
	}


	public DNode getLeft(){
		return left;
	}

	public DNode getRight(){
		return right;
	}

	public void setBalance(int balance_){
		balance=balance_;
	}

	public void setValue(String value_){
		value=value_;
	}
	
	public void setCounter(int counter_){
		counter=counter_;
	}

	public void setLeft(DNode left_){
		left=left_;
	}

	public void setRight(DNode right_){
		right=right_;
	}
}
