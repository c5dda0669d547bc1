/*
 * Pairs a message text with the name of its sender; both stay null with the no-argument
 * constructor.
 */
package clark.common;

public class OutputMessage{
  //fields
  String outputMessage=null;
  String outputSender=null;
  public OutputMessage(){}

  public OutputMessage(String aOutputSender, String aOutputMessage){
    outputMessage=aOutputMessage;
    outputSender=aOutputSender;
  }

  public String getOutputMessage(){
    return outputMessage;
  }

  public String getOutputSender(){
    return outputSender;
  }
}
