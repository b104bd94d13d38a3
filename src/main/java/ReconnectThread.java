/**
 * Tries up to 10 times, one second apart, to restart the given slot.
 */
class ReconnectThread extends Thread {

    private final int index;

    private final DotsAndBoxesCanvas canvas;

    ReconnectThread(DotsAndBoxesCanvas canvas, int index) {

        this.canvas = canvas;
        this.index = index;
    }

    public void run() {

        boolean connected = false; // connection succeeded

        // try to establish connection
        for (int i = 0; i < 10; i++) {

            Log.log("reconnect to " + index + " attempt " + i);

            // Re-checked each attempt; if Bluetooth was shut down, the thread ends with no dialog.
            if (canvas.btServer == null) { // bt was shutdown in the mean time
                return;
            }

            connected = canvas.btServer.startSlot(index);

            if (connected) { // connection was established
                break;
            }

            // if connection attempt failed, wait a second and continue
            try {
                // An interrupt does not stop the retries.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        if (connected) {

            // success, let user continue
            canvas.resetDialog();

        } else {

            // Checked again because the server may have been cleared during the last wait.
            if (canvas.btServer != null) {

                // show a message saying we couldn't establish a connection
                final String msg =
                        Localizer.getDecorated(
                                1,
                                BitmapFont.toUpperAccented(canvas.btServer.getSlotName(index)));

                canvas.showDialog(msg, "", -1, Localizer.getText(44),
                        2, null,
                        28);
            }

        }
    }
}
