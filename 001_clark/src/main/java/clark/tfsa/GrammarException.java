/*
 * Checked exception carrying an error message together with a row and column value.
 */
package clark.tfsa;

public class GrammarException extends Exception {
    public int col, row;

    public GrammarException(String errorMessage_, int row_, int col_) {
        super(errorMessage_);
        col = col_;
        row = row_;
    }
}
