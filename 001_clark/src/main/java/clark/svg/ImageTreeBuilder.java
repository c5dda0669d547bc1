/*
 * Declares an empty public class with no fields or methods.
 */
package clark.svg;

public class ImageTreeBuilder {
}
