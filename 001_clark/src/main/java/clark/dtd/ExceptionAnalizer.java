/*
 * Carries a content-model error; RegularExpresionAnalize fills in its type, position and analysed
 * prefix before rethrowing.
 */
package clark.dtd;

public class ExceptionAnalizer extends Exception {
	public static final short ERROR_LEXICAL = (short) 1;
	public static final short ERROR_SINTACTIC = (short) 2;
	public short errorType;
	public String analysedString;
	public int errorPosition;

	ExceptionAnalizer(String errorMessage_) {
	    super(errorMessage_);
	}
}
