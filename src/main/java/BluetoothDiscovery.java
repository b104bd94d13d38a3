import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Receives JSR-82 discovery callbacks, keeps the found devices and the last service records, and
 * forwards completion events to the listener when one is set.
 */
public class BluetoothDiscovery implements DiscoveryListener {

    private LocalDevice localDevice = null;
    private DiscoveryAgent discoveryAgent = null;

    /** Devices found so far. Can change size while discovered. */
    private volatile Vector devices = new Vector();
    private boolean inquiring = false;

    private ServiceRecord[] serviceRecords = null;
    private boolean serviceSearching = false;
    private int searchId = -1;

    /**
     * Static, so shared by all instances; putEntry keeps it at five entries at most.
     */
    private static Vector savedEntries = new Vector(5);

    /**
     * Attributes fetched for each matching record in addition to the default ones the search
     * returns.
     */
    private static final int[] attributeIds = new int[]{
        0x0100, // service name
        0x0101, // service description
        0x0102, // provider name
        0x000B // client executable URL
    };
    
    private GameListener listener;

    /**
     * Throws when the local Bluetooth stack cannot be reached, so no instance exists without a
     * discovery agent.
     */
    public BluetoothDiscovery() throws BluetoothStateException {
        localDevice = LocalDevice.getLocalDevice();
        discoveryAgent = localDevice.getDiscoveryAgent();
    }
    
    public void setListener(GameListener listener) {
        this.listener = listener;
    }

    public void stopInquiry() {
        discoveryAgent.cancelInquiry(this);
    }

    public void cancelServiceSearch() {
        // A searchId of -1 means no search is running; serviceSearchCompleted resets it.
        if (searchId >= 0) {
            discoveryAgent.cancelServiceSearch(searchId);
        }
    }

    /**
     * Start inquiry for accessible Bluetooth devices.
     */
    public boolean startInquiry() {
        return beginInquiry(DiscoveryAgent.GIAC);
    }

    /**
     * Start inquiry for access code.
     *
     * @param accessCode 
     *      The access code specified when calling the method. The access code can be 
     *      either one of the well known access codes defined in the 
     *      DiscoveryAgent or a user-defined one.  Accepted values are DiscoveryAgent.GIAC, 
     *      DiscoveryAgent.LIAC, and other integer values in the range 0x9E8B00 to 0x9E8B3F.
     *
     * @return false if an inquiry is already running or starting it failed, else true.
     */
    private boolean beginInquiry(int accessCode) {
        if (inquiring) {
            return false;
        }
        try {
            // Checks again that the stack is reachable before each inquiry; on failure nothing is
            // changed.
            LocalDevice.getLocalDevice();
        } catch (BluetoothStateException bse) {
            return false;
        }
        try {
            if (discoveryAgent.startInquiry(accessCode, this)) {
                inquiring = true;
            } else {
                // A refused start empties the device list and leaves inquiring false.
                devices.removeAllElements();
                return false;
            }
            return true;
        } catch (Exception e) {
            // Also reached when the stack throws, so a failed start never leaves the flag set.
            inquiring = false;
            return false;
        }
    }

    // DiscoveryListener API
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        /* Device is discovered if it is of the phone or network access point major class */
        if (deviceClass.getMajorDeviceClass() == 0x200 || deviceClass.getMajorDeviceClass() == 0x300) {
            // Devices are de-duplicated by Bluetooth address; the listener is told about every
            // matching callback, repeats included.
            boolean found = false;
            for (int i = 0; i < devices.size(); i++) {
                if (((RemoteDevice) devices.elementAt(i))
                        .getBluetoothAddress().equals(remoteDevice.getBluetoothAddress())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                devices.addElement(remoteDevice);
            }
            if (this.listener != null)
                this.listener.onDeviceFound();
        }
    }

    public void inquiryCompleted(int discType) {
        // Cleared for every discType, but the listener hears only of normal completion, not of
        // cancel or error.
        inquiring = false;
        switch (discType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (this.listener != null)
                    this.listener.onInquiryCompleted();
                break;
            default:
                break;
        }
    }

    /**
     * Search the remote device for service records with the given UUID.
     */
    public void searchServices(RemoteDevice remoteDevice, UUID uuidSet) {
        // Stale records are cleared first so getServiceRecords returns null until this search
        // reports results.
        serviceSearching = true;
        serviceRecords = null;
        UUID[] uuids = {uuidSet};
        try {
            searchId = discoveryAgent.searchServices(attributeIds, uuids,
                    remoteDevice, this);
        } catch (BluetoothStateException bse) {
            // A search that cannot start goes through the normal completion path with transID -1,
            // so the listener still receives onServiceSearchCompleted.
            serviceSearchCompleted(-1, DiscoveryListener.SERVICE_SEARCH_ERROR);
        }
    }

    public void serviceSearchCompleted(int transID, int responseCode) {
        serviceSearching = false;
        searchId = -1;
        
        if (this.listener != null)
            this.listener.onServiceSearchCompleted();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] resultSet) {
        // Each callback replaces the array; when results come in several batches, only the last is
        // kept.
        serviceRecords = resultSet;
    }

    /** Returns inquiring flag. */
    public boolean isInquiring() {
        return inquiring;
    }

    /** Returns vector with devices discovered. */
    public Vector getDevices() {
        // Returns the live vector, not a copy; later discoveries show up in it.
        return devices;
    }

    /** Returns discovered service records. */
    public ServiceRecord[] getServiceRecords() {
        return serviceRecords;
    }

    /** Returns true if Bluetooth available. */
    public static boolean isBluetoothAvailable() {
        try {
            // Any exception, runtime ones included, is taken as no Bluetooth.
            LocalDevice.getLocalDevice().getDiscoveryAgent();
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    public static void putEntry(String address, String deviceName) {
        if (address == null || deviceName == null) {
            return;
        }

        // An existing address is renamed in place and keeps its position; a new one is appended,
        // and a sixth entry evicts index 0, the oldest.
        boolean found = false;
        for (int i = 0; i < savedEntries.size(); i++) {
            DeviceEntry ent = (DeviceEntry) savedEntries.elementAt(i);
            if (ent.getAddress().compareTo(address) == 0) {
                ent.setName(deviceName);
                found = true;
                break;
            }
        }
        if (!found) {
            savedEntries.addElement(new DeviceEntry(address, deviceName));
            if (savedEntries.size() > 5) {
                savedEntries.removeElementAt(0);
            }
        }
    }

    /** Load device entries from persistent store. */
    public static void loadEntries(String rmsName) {
        try {
            // No stored record leaves the current list untouched.
            byte[] data = RecordStoreUtil.loadRecord(rmsName);
            if (data == null) return;
            
            DataInputStream iis = new DataInputStream(new ByteArrayInputStream(data));
            // Count is one signed byte written by saveEntries; the list is replaced before
            // reading, so entries read before a failure stay in it.
            int entryCount = iis.readByte();
            savedEntries = new Vector(entryCount);
            for (int i = 0; i < entryCount; ++i) {
                DeviceEntry entry = new DeviceEntry(iis.readUTF(), iis.readUTF());
                savedEntries.addElement(entry);
            }
            iis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Save the device entries to persistent store.
     */
    public static void saveEntries(String rmsName) {
        try {
            ByteArrayOutputStream bis = new ByteArrayOutputStream();
            DataOutputStream iis = new DataOutputStream(bis);
            // Layout: one count byte, then address and name pairs as modified UTF-8, the order
            // loadEntries reads back.
            iis.writeByte(savedEntries.size());
            for (int i = 0; i < savedEntries.size(); ++i) {
                DeviceEntry ent = (DeviceEntry) savedEntries.elementAt(i);
                iis.writeUTF(ent.getAddress());
                iis.writeUTF(ent.getName());
            }
            
            // DataOutputStream writes straight through to the byte array, so taking the bytes
            // before close loses nothing.
            byte[] data = bis.toByteArray();
            iis.close();
            RecordStoreUtil.saveRecord(rmsName, data);
        } catch (Exception e) {
        }
    }

    public static Vector getEntries() {
        return savedEntries;
    }

    /** 
     * Returns the maximum number of open connections at a local device. 
     * @return The maximum number of open connections allowed at any time at the local device.
     */
    public static int getMaxConnectedDevices() {
        int res = 0;
        try {
            // A missing or non-numeric property leaves the result at 0.
            res = Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
        } catch (Exception e) {
        }
        return res;
    }
	
}
