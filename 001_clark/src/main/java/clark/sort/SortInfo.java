/*
 * Mutable holder for three int counters named selected, element and sorted, a change flag and a
 * list of parents. Each value comes in through the constructor, and all but the list can be
 * replaced through setters. getParents returns the stored list object itself, so changes a caller
 * makes to it show up here.
 */
package clark.sort;

import java.util.LinkedList;

public class SortInfo {

    private int selected;
    private int element;
    private int sorted;
    private boolean change;
    private LinkedList parents;

    public SortInfo(int selected_, int element_, int sorted_, boolean change_, LinkedList parents_) {
        selected = selected_;
        element = element_;
        sorted = sorted_;
        change = change_;
        parents = parents_;
    }

    public int getSorted() {
        return sorted;
    }

    public int getElement() {
        return element;
    }

    public int getSelected() {
        return selected;
    }

    public LinkedList getParents() {
        return parents;
    }

    public boolean getChange() {
        return change;
    }

    public void setSorted(int sorted_) {
        sorted = sorted_;
    }

    public void setElement(int element_) {
        element = element_;
    }

    public void setSelected(int selected_) {
        selected = selected_;
    }

    public void setChange(boolean change_) {
        change = change_;
    }
}
