package clark.dtd;

import java.util.List;

/**
 *
 * Interface described the functionality provided by some type of abstract automats.
 * This could be used to check the sequence of elements in some element, by any type.
 *
 */
public interface Automat {
    
    /**
     * Supply sequence of strings and returns the position after which
     * the current state is final in this automat.
     * If the sequence is not accepted it returns <code>-1</code>.
     */
    int isValid(List elements);
    
    /**
     * Same as above with an additional integer argument.
     */
    int isValid(List elements, int strip);
}
