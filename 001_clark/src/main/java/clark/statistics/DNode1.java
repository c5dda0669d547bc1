/*
 * Binary tree node like DNode but with an int value and a key value string, besides the counter,
 * balance and left and right child links. It has only getters and setters, so the ordering and
 * balancing of the tree are done by the code that links these nodes.
 */
package clark.statistics;

public class DNode1{

	private int balance;
	
	private int value;

	private int counter;

	private String keyValue;

	private DNode1 left;

	private DNode1 right;

	/**
	 * Every field keeps its default: zero for the numbers, null for the key value and both
	 * children.
	 */
	public DNode1(){

	}

	/**
	 * A node built here starts as a leaf with no children.
	 */
	public DNode1(int value_, int count, int balance_, String keyValue_){
		left=null;
		right=null;
		value=value_;
		balance=balance_;
		counter=count;
		keyValue=keyValue_;
	}

	public int getBalance(){
		return balance;
	}

	public int getValue(){
		return value;
	}

	public int getCounter(){
		return counter;
	}

	public String getKeyValue(){
		return keyValue;
	}


	public DNode1 getLeft(){
		return left;
	}

	public DNode1 getRight(){
		return right;
	}

	public void setBalance(int balance_){
		balance=balance_;
	}

	public void setValue(int value_){
		value=value_;
	}

	public void setKeyValue(String keyValue_){
		keyValue=keyValue_;
	}
	
	public void setCounter(int counter_){
		counter=counter_;
	}

	public void setLeft(DNode1 left_){
		left=left_;
	}

	public void setRight(DNode1 right_){
		right=right_;
	}
}
