/**
 * Listener for connection events and incoming messages.
 */
public interface MessageListener {

  /**
   * Called when this connection is established.
   */
  public void onConnect();

  /**
   * Called when this connection is broken.
   */
  public void onDisconnect();
  
  /**
   * Called when a message is received.
   * @param message the received message.
   */
  public void onMessage(TypedRecord message);
  
  /**
   * Called when the communication link cannot be established.
   */
  public void onError();
  
}
