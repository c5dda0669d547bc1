/*
 * Mutable binary tree node that holds an int value and an int balance, both set by the
 * constructor. Both child links start out null and are attached only through setLeft and setRight.
 */
package clark.sort;

public class TNode {

    private int balance;
    private int value;
    private TNode left = null;
    private TNode right = null;


    public TNode(int nod, int bal) {
        value = nod;
        balance = bal;
    }

    public int getBalance() {
        return balance;
    }

    public int getValue() {
        return value;
    }

    public TNode getLeft() {
        return left;
    }

    public TNode getRight() {
        return right;
    }

    public void setBalance(int balance_) {
        balance = balance_;
    }

    public void setValue(int value_) {
        value = value_;
    }

    public void setLeft(TNode left_) {
        left = left_;
    }

    public void setRight(TNode right_) {
        right = right_;
    }

}
