import java.util.Hashtable;

/**
 * Callback interface implemented by the hosting application.
 */
public interface HostCallback {
  
  /**
   * Handles a request of the given type.
   */
  public void onRequest(String type, MediaLoader resources, DisplayHost display, TypedRecord src, Hashtable existing);
  
  /**
   * Handles a single record.
   * 
   * @param src  the record to process
   */
  public void onRecord(TypedRecord src);
  
  /**
   * Called on close.
   */
  public void onClose();
  
  /**
   * Gets the current key
   * @return the current key
   */
  public String getKey();
}
