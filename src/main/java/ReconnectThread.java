class ReconnectThread extends Thread {

    private final int index;

    private final DotsAndBoxesCanvas m;

    ReconnectThread(DotsAndBoxesCanvas m, int index) {

        this.m = m;
        this.index = index;
    }

    public void run() {

        boolean succ = false; // connection succeeded

        // try to establish connection
        for (int i = 0; i < 10; i++) {

            Log.log("reconnect to " + index + " attempt " + i);

            if (m.btServer == null) { // bt was shutdown in the mean time
                return;
            }

            succ = m.btServer.startSlot(index);

            if (succ) { // connection was established
                break;
            }

            // if connection attempt failed, wait a second and continue
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        if (succ) {

            // success, let user continue
            m.resetDialog();

        } else {

            if (m.btServer != null) {

                // show a message saying we couldn't establish a connection
                final String msg =
                        Localizer.getDecorated(
                                1,
                                BitmapFont.toUpperAccented(m.btServer.getSlotName(index)));

                m.showDialog(msg, "", -1, Localizer.getText(44),
                        2, null,
                        28);
            }

        }
    }
}
