/*
 * Pairs an integer operation code with a string value; the one-argument constructor leaves the
 * value null, so callers of getValue must allow for that.
 */
package clark.tfsa;

public class ApplyCouple {
    private int operation;
    private String value;

    public ApplyCouple( int operation_, String value_ ) {
        this.operation = operation_;
        this.value = value_;
    }

    public ApplyCouple( int operation_ ) {
        this.operation = operation_;
    }

    public int getOperation() {
        return this.operation;
    }

    public String getValue() {
        return this.value;
    }
}
