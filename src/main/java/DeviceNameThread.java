import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

/**
 * This thread gets started during the device search process and obtains device names from devices.
 */
class DeviceNameThread extends Thread {

    private final DotsAndBoxesCanvas canvas;

    DeviceNameThread(DotsAndBoxesCanvas canvas) {

        this.canvas = canvas;
    }

    public void run() {

        // get device list
        Vector devices = canvas.bluetoothSearch.getDevices();

        // go through device list
        for (int i = 0; i < devices.size(); i++) {

            RemoteDevice rd = null; // remote device of interest

            // Device i fills menu row i+1. A failed lookup only logs and leaves that row as it
            // was. false lets the stack return a cached name.
            try {

                // get device from vector
                rd = (RemoteDevice) devices.elementAt(i);

                // request remote device name.
                ListMenu.setText(
                        i + 1,
                        BitmapFont.toUpperAccented(rd.getFriendlyName(false)));

            } catch (IOException e) {
                // rd is already assigned here, since only getFriendlyName throws.
                Log.log("failed to get name from: " + rd.getBluetoothAddress());
            }
        }
    }
}
