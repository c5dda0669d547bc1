/*
 * Unchecked exception type that carries an optional message.
 */
package clark.xpath;

/**
 * XPath parse exception
 */
public class ParseException extends RuntimeException{

  public ParseException(String message){
    super(message);
  }
  
  ParseException(){}
}
