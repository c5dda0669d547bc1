/*
 * Read-only Swing table model that shows word statistics in five columns: category, element,
 * count, percent and key value. The constructor copies each list into an array once. Row i then
 * reads index i of every array. The row count comes from the category array alone.
 */
package clark.statistics;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

public class HashOutPutModel extends AbstractTableModel {
        private String [] catVector;
        private String [] valVector;
        private Long [] counterVector;
        private Double [] percentVector;
        private String [] keyValueVector;

        /**
         * All five lists must be at least as long as the category list. If any is shorter,
         * getValueAt throws ArrayIndexOutOfBoundsException for the rows past its end.
         */
        public HashOutPutModel(LinkedList<String> category , LinkedList<String> values , LinkedList<Long> meetings , LinkedList<Double> percents, LinkedList<String> keyValueVector_) {
            super();
	    catVector = category.toArray(new String[category.size()]);
	    valVector = values.toArray(new String[values.size()]);
	    counterVector = meetings.toArray(new Long[meetings.size()]);
	    percentVector = percents.toArray(new Double[percents.size()]);
	    keyValueVector = keyValueVector_.toArray(new String[keyValueVector_.size()]);
        }

        public int getColumnCount() {
            return 5;
        }

        public int getRowCount() {
            return catVector.length;
        }

        public Object getValueAt(int row, int column) {
            switch (column){
            case 0: return catVector[row];
            case 1: return valVector[row];
            case 2: return counterVector[row];
            case 3: return percentVector[row];
            case 4: return keyValueVector[row];
            // A column outside 0..4 gets an empty string instead of an exception.
            default:    return "";
            }
        }

        public String getColumnName(int c) {
            switch (c){
            case 0: return "Category";
            case 1: return "Element";
            case 2: return "#";
            case 3: return "%";
            case 4: return "Key Value";
            default:    return "";
            }
        }

        /**
         * Every cell is read-only, so the table never calls setValueAt.
         */
        public boolean isCellEditable(int Row , int column) {
            return false;
        }
    }
