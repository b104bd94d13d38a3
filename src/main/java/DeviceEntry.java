import javax.bluetooth.RemoteDevice;

/**
 * A remembered phone: its Bluetooth address and the name it had, usable
 * as the RemoteDevice to join without a new device search.
 */
public class DeviceEntry extends RemoteDevice {

    private String name;

    public DeviceEntry(String address, String name) {
        // The address is the Bluetooth address string that RemoteDevice expects. The name is kept
        // here and is never asked of the device.
        super(address);
        this.name = name;
    }

    public String getAddress() {
        return getBluetoothAddress();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
