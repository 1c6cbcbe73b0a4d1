package de.veldavio.twiled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the LED controller, a device these machines lack. It plays the controller's end of
 * Robolectric's Bluetooth socket and nothing of its lights: it holds one line for each report the
 * app reads (the device report 800105 unless given), answers the read commands 80 to 87 with them
 * (83 with the schedule lines in turn), takes a written report in place of the held line of its
 * read ID, and answers every written line with the line itself. Every line received is kept in
 * received. When the app closes the socket, it ends the app's pending read and waits for the next
 * connect on a fresh socket. interrupt() ends it.
 */
class Controller extends Thread {
    static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final String mAddress;
    private final TreeMap<String, String> mLines = new TreeMap<>();
    private final List<String> mSchedule = new ArrayList<>();
    private volatile boolean mDrop;
    private int mTurn;

    Controller(String address, String... lines) {
        mAddress = address;
        put("800105");
        for (String line : lines) {
            put(line);
        }
    }

    /**
     * Holds a line for its read ID; a schedule line replaces the one with its Line number.
     */
    synchronized void put(String line) {
        String id = line.substring(0, 2);
        if (!id.equals("83")) {
            mLines.put(id, line);
            return;
        }
        for (int i = 0; i < mSchedule.size(); i++) {
            if (mSchedule.get(i).substring(2, 4).equals(line.substring(2, 4))) {
                mSchedule.set(i, line);
                return;
            }
        }
        mSchedule.add(line);
    }

    /**
     * Drops the link as a controller out of reach would: the app's next read ends.
     */
    void drop() {
        mDrop = true;
    }

    private synchronized String answer(String line) {
        received.add(line);
        if (line.length() != 2) {
            if (line.matches("0[1-356].*")) {
                put("8" + line.substring(1));
            }
            return line;
        }
        if (line.equals("83")) {
            return mSchedule.isEmpty() ? "" : mSchedule.get(mTurn++ % mSchedule.size());
        }
        return mLines.containsKey(line) ? mLines.get(line) : "";
    }

    @Override
    public void run() {
        try {
            while (true) {
                BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress)
                        .createRfcommSocketToServiceRecord(UUID_SPP);
                ShadowBluetoothSocket shadow = shadowOf(socket);
                try {
                    while (!socket.isConnected()) {
                        Thread.sleep(5);
                    }
                    serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
                } finally {
                    // Ends the app's pending read; its next connect takes a fresh socket.
                    shadow.getInputStreamFeeder().close();
                    ShadowBluetoothDevice.reset();
                }
            }
        } catch (InterruptedException | IOException e) {
            // ended
        }
    }

    private void serve(BluetoothSocket socket, InputStream in, OutputStream out)
            throws IOException, InterruptedException {
        StringBuilder line = new StringBuilder();
        mTurn = 0;
        mDrop = false;
        while (socket.isConnected() && !mDrop) {
            if (in.available() == 0) {
                Thread.sleep(2);
                continue;
            }
            int c = in.read();
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            out.write((answer(line.toString()) + "\n").getBytes());
            out.flush();
            line.setLength(0);
        }
    }
}
