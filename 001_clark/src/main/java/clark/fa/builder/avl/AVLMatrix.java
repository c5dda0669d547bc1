/*
 * An integer-keyed AVL tree node that carries an attached object alongside its key. Each node
 * stores its two children and a balance of -1, 0 or +1, where -1 means the left subtree is one
 * level taller, as the insert cases show. The static insert method adds a key under an existing
 * root node and rebalances by rotations done in place: keys and objects are swapped between nodes
 * instead of relinking a new root. This keeps the caller's reference to the root node valid after
 * every insert.
 */
package clark.fa.builder.avl;

import java.io.Serializable;

public class AVLMatrix implements Serializable{
	private AVLMatrix left = null;
	private AVLMatrix right = null;
	private int value;
	private int balance;
	/**
	 * Payload kept with the key; every rotation moves it together with value.
	 */
	private Object returnObject;

	public AVLMatrix(int nod, int bal, Object ro){
		value = nod;
		balance = bal;
		returnObject = ro;
	}
	public int getBalance(){
		return balance;
	}
	public int getValue(){
		return value;
	}
	public Object getObject(){
		return returnObject;
	}
	public AVLMatrix getLeft(){
		return left;
	}
	public AVLMatrix getRight(){
		return right;
	}
	public void setBalance(int val_balance_){
		this.balance = val_balance_;
	}
	public void setValue(int val_nod_){
		this.value = val_nod_;
	}
	public void setObject(Object ro_){
		this.returnObject = ro_;
	}
	public void setLeft(AVLMatrix newLeft_){
		this.left = newLeft_;
	}
	public void setRight(AVLMatrix newRight_){
		this.right = newRight_;
	}
	
	/**
	 * Sets o on every node of the subtree rooted at nod, visiting parent, then left, then right; a
	 * null node ends that branch.
	 */
	private static void setReturnObjectAux(AVLMatrix nod, Object o){
		if (nod == null) return;
		nod.setObject(o);
		setReturnObjectAux(nod.getLeft(),o);
		setReturnObjectAux(nod.getRight(),o);
	}
	
	/**
	 * nod must be non-null. Keys below nod's key go left, while equal or greater keys go right, so
	 * duplicates become separate nodes. Returns true when the subtree rooted at nod grew one level
	 * taller, which tells the caller to update its own balance.
	 */
	public static boolean insert(AVLMatrix nod, int value, Object ob)
	{
		boolean h=false;
		int tVal;
		Object tOb;
		AVLMatrix tree1,tree2;
		if(value<nod.getValue())
		{
			if(nod.getLeft()==null)
				{
					nod.setLeft(new AVLMatrix(value, 0, ob));
					h=true;
				}
			else h= AVLMatrix.insert(nod.getLeft(),value,ob);
			if(h)
			{
				switch (nod.getBalance())
				{
					// nod was already left-heavy, so the grown left side is now two levels taller
					// and must be rotated.
					case -1:
					if(nod.getLeft().getBalance()==-1)
					{
						// Single right rotation in place: nod takes its left child's key and
						// object, and that child node is reused as the new right child holding
						// nod's old key and object.
						tVal=nod.getValue();
						tOb=nod.getObject();
						nod.setValue(nod.getLeft().getValue());
						nod.setObject(nod.getLeft().getObject());
						tree1=nod.getLeft();
						tree2=nod.getRight();
						nod.setLeft(tree1.getLeft()); 
						nod.setRight(tree1);
						// The reused node's old right subtree becomes its left, and nod's former
						// right subtree becomes its right, which keeps the keys in order.
						nod.getRight().setLeft(nod.getRight().getRight()); 
						nod.getRight().setRight(tree2);
						nod.getRight().setValue(tVal); 
						nod.getRight().setObject(tOb);
						nod.getRight().setBalance(0);
					}
					else
					if(nod.getLeft().getBalance()==0)return true;
					else
					{
						// Left-right case: the left child's right grandchild moves its key up into
						// nod, and the grandchild node is reused as nod's right child.
						tVal=nod.getValue();
						tOb=nod.getObject();
						nod.setValue(nod.getLeft().getRight().getValue());
						nod.setObject(nod.getLeft().getRight().getObject());
						tree1=nod.getLeft().getRight();
						nod.getLeft().setRight(nod.getLeft().getRight().getLeft());
						tree1.setLeft(tree1.getRight());
						tree1.setRight(nod.getRight());
						nod.setRight(tree1);
						nod.getRight().setValue(tVal);
						nod.getRight().setObject(tOb);
						// The reused grandchild node, now nod's right child, still holds its
						// pre-rotation balance here.
						if(nod.getRight().getBalance()==1)nod.getLeft().setBalance(-1);
						else nod.getLeft().setBalance(0);
						// A grandchild that was left-heavy ends up with nod's old key on the
						// right, above a side that is one level shorter, so that node becomes
						// right-heavy.
						if(nod.getRight().getBalance()==-1)nod.getRight().setBalance(1);
						else nod.getRight().setBalance(0);
					}
					// After a rotation the subtree is back to its height before the insert, so h
					// is cleared to stop the parents from adjusting.
					nod.setBalance(0); h=false;
					break;

					case 0:
					nod.setBalance(-1);
					break;

					case 1:
					nod.setBalance(0);
					h=false;
					break;
				}
			}	
		}
		else
		{
			if(nod.getRight()==null)
			{
				nod.setRight(new AVLMatrix(value, 0, ob));
				h=true;
			}
			else h=insert(nod.getRight(), value, ob);
			if(h)
			{
				switch (nod.getBalance()) 
				{
					case -1:
					nod.setBalance(0);
					h=false;
					break;

					case 0:
					nod.setBalance(1);
					break;

					// Mirror rotations; for example, inserting 1, 2, 3 makes this branch move 2
					// into the root and put 1 in the reused left node.
					case 1:
					if(nod.getRight().getBalance()==1)
					{
						tVal=nod.getValue();
						tOb=nod.getObject();
						nod.setValue(nod.getRight().getValue());
						nod.setObject(nod.getRight().getObject());
						tree1=nod.getRight();
						tree2=nod.getLeft();
						nod.setRight(tree1.getRight());
						nod.setLeft(tree1);
						nod.getLeft().setRight(nod.getLeft().getLeft());
						nod.getLeft().setLeft(tree2);
						nod.getLeft().setValue(tVal);
						nod.getLeft().setObject(tOb);
						nod.getLeft().setBalance(0);
					}
					else
					if(nod.getRight().getBalance()==0)
					return true;
					else
					{
						tVal=nod.getValue();tOb=nod.getObject();
						nod.setValue(nod.getRight().getLeft().getValue());
						nod.setObject(nod.getRight().getLeft().getObject());
						tree1=nod.getRight().getLeft();
						nod.getRight().setLeft(nod.getRight().getLeft().getRight());
						tree1.setRight(tree1.getLeft());
						tree1.setLeft(nod.getLeft());
						nod.setLeft(tree1);
						nod.getLeft().setValue(tVal);
						nod.getLeft().setObject(tOb);
						if(nod.getLeft().getBalance()==-1)nod.getRight().setBalance(1);
						else nod.getRight().setBalance(0);
						if(nod.getLeft().getBalance()==1)nod.getLeft().setBalance(-1);
						else nod.getLeft().setBalance(0); 
					}
					// The height is restored after the rotation, so nothing propagates further up.
					nod.setBalance(0);h=false; 
					break;
		        	}
			}
		}
		return h;
	}
}
