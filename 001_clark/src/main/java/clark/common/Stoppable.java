package clark.common;

/**
 * raiseStop only signals. The processor has to poll for the stop itself.
 */
public interface Stoppable{
 //signalizes to finish the processing
 //the processor must check regularly the stop and if it is true to respond rapidly
 public void raiseStop();
}
