/**
 * Callback interface for a Bluetooth search: devices found, the device
 * search done, and the service search done.
 */
public interface GameListener 
{
    /** 
     * Called when a device has been found.
     */
    void onDeviceFound();
    
    /** 
     * Called when the device search has completed.
     */
    void onInquiryCompleted();
    
    /** 
     * Called when the service search has completed.
     */
    void onServiceSearchCompleted();
}
