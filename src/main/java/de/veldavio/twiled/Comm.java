package de.veldavio.twiled;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class Comm {
    private static final boolean DEBUG = false;
    private static final String TAG = "BlueTWILED 1x5.Com";

    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    private static final Object lock = new Object();

    // Member fields
    private final Handler mHandler;
    /**
     * Replaced on each fresh connect and set to null by disconnect, so null means no link is being
     * kept up.
     */
    private CommThread mCommThread;
    private int mState;
    /**
     * Set to true to make the service loop re-read every report on its next pass; the loop clears
     * it after the reads.
     */
    private boolean forceReload;

    /**
     * Last raw line the device answered per report; "" (or an empty array) until a read succeeds
     * on the current connection.
     */
    private volatile String rInfo;
    private volatile String rConfig;
    private volatile String[] rSchedule;
    private volatile String rExpert;
    private volatile String rExpertWeather;
    private volatile String rChart;

    /**
     * Lines waiting to be sent per report; "" means nothing is pending. The thread takes a line
     * and clears the field under the lock, so a second set before sending replaces the first.
     */
    private volatile String wInfo;
    private volatile String wConfig;
    private volatile String[] wSchedule;
    private volatile String wExpert;
    private volatile String wExpertWeather;
    private volatile String wCommand;

    private Context mContext;

    /**
     * The reads run on CommThread's next loop pass, about 20 ms later plus I/O time, and each
     * finished read is announced by its own message.
     */
    void refresh() {
        synchronized (lock) {
            forceReload = true;
        }
    }

    /**
     * The first message reports STATE_DISCONNECTED with an empty bundle, because no thread exists
     * yet.
     */
    Comm(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
        mState = STATE_DISCONNECTED;
        sendMessage("");
    }

    /**
     * If a thread is still running, it is redirected instead of replaced: reconnect stores the new
     * address and closes the socket. The service loop then sees the socket closed and reconnects
     * from the top of its outer loop.
     */
    synchronized void connect(String address) {
        if (mCommThread != null) {
            if (mCommThread.running) {
                mCommThread.reconnect(address);
                return;
            } else {
                disconnect();
            }
        }

        mCommThread = new CommThread(address);
        mCommThread.start();
    }

    /**
     * Clearing running before closing the socket matters: the close makes blocked reads fail, and
     * the thread then leaves its loops instead of reconnecting.
     */
    synchronized void disconnect() {
        if (mCommThread != null) {
            mCommThread.running = false;
            mCommThread.disconnect();
            mCommThread = null;
        }
    }

    /**
     * Returns "" while disconnected, so callers never see the address of a thread that is only
     * retrying or giving up.
     */
    String getAddress() {
        if (mState == STATE_DISCONNECTED) {
            return "";
        }
        if (mCommThread == null) {
            return "";
        }

        return mCommThread.getAddress();
    }

    /**
     * The address and toast are only added while a thread exists. Messages sent after disconnect
     * therefore carry the state alone.
     */
    private synchronized void sendMessage(String toast) {
        Message msg = mHandler.obtainMessage(0);
        msg.arg1 = mState;
        Bundle bundle = new Bundle();
        if (mCommThread != null) {
            bundle.putString("device_addr", mCommThread.getAddress());
            bundle.putString("toast", toast);
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Message 1 signals that rInfo holds a fresh line; before that it is "".
     */
    void getInfo() {
        synchronized (lock) {
            TWILED.info.setString(rInfo);
        }
    }

    /**
     * The three flags pass straight to TWILED.info.getString. The line goes out on the next loop
     * pass, but only once an info read has succeeded on this connection.
     */
    void setInfo(boolean t, boolean c, boolean l) {
        synchronized (lock) {
            wInfo = TWILED.info.getString(t, c, l);
        }
    }

    void getConfig() {
        synchronized (lock) {
            TWILED.config.setString(rConfig);
        }
    }

    void setConfig() {
        synchronized (lock) {
            wConfig = TWILED.config.getString();
        }
    }

    /**
     * Clears the list and adds one entry per received line, in the order the device sent them.
     */
    void getScheduleArray() {
        synchronized (lock) {
            TWILED.scheduleArray.clear();
            for (String r : rSchedule) {
                TWILED.scheduleArray.setString(r);
            }
        }
    }

    /**
     * Positions at or beyond the entry count read from the device are ignored. A change for
     * position 2 with only 2 entries is dropped.
     */
    void setDataArray(int position) {
        synchronized (lock) {
            if (position < wSchedule.length) {
                wSchedule[position] = TWILED.scheduleArray.scheduleArray.get(position).getString();
            }
        }
    }

    void getExpert() {
        synchronized (lock) {
            TWILED.expert.setString(rExpert);
        }
    }

    void setExpert() {
        synchronized (lock) {
            wExpert = TWILED.expert.getString();
        }
    }

    void getExpertWeather() {
        synchronized (lock) {
            TWILED.expertWeather.setString(rExpertWeather);
        }
    }

    void setExpertWeather() {
        synchronized (lock) {
            wExpertWeather = TWILED.expertWeather.getString();
        }
    }

    void getChart() {
        synchronized (lock) {
            TWILED.chart.setString(rChart);
        }
    }

    /**
     * Only one command can be pending, and it is sent on the next 25-pass cycle.
     */
    void setCommand(int c) {
        synchronized (lock) {
            wCommand = tCommand.getString(c);
        }
    }

    private class CommThread extends Thread {
        /**
         * Standard Serial Port Profile UUID, so the socket talks to the device's RFCOMM serial
         * service.
         */
        private final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        private String mAddress;
        private BluetoothDevice mDevice;
        private BluetoothSocket mSocket;
        private InputStream mIn;
        private OutputStream mOut;
        /**
         * Written by both the UI thread and this thread; volatile so each loop check sees a stop
         * at once.
         */
        volatile boolean running;

        /**
         * Only closes the socket: the next isConnected check breaks the service loop, and the
         * outer loop then connects to the new address.
         */
        void reconnect(String address) {
            mAddress = address;
            disconnect();
        }

        CommThread(String address) {
            mAddress = address;
            running = true;
        }

        /**
         * On failure the socket is closed, so the service loop ends the session at its next
         * isConnected check.
         */
        private void writeLn(String s) {
            byte[] out = (s + "\n").getBytes();
            try {
                mOut.write(out);
            } catch (IOException e) {
                Log.e(TAG, "mOut.write() failed!", e);
                try {
                    mSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "mSocket.close() failed!", e2);
                }
            }
        }

        /**
         * Example: if the device sends "AB" and then "C\n", the first read gives bytesAvail 2
         * (last byte not a line feed) and the second gives 4 with in[3] a line feed, so "ABC" is
         * returned. On any failure "" is returned and the socket is closed.
         */
        private String readLn() {
            String s = "";
            int bytesAvail = 0;
            byte[] in = new byte[1024];
            try {
                // read until the last received byte is a line feed
                do {
                    // A line of 1024 bytes or more with no line feed fails here rather than
                    // overrunning the buffer.
                    if (bytesAvail >= in.length) {
                        throw new IOException("line exceeds buffer");
                    }
                    int bytes = mIn.read(in, bytesAvail, Math.min(128, in.length - bytesAvail));
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    bytesAvail += bytes;
                } while (!((bytesAvail > 0) && (in[bytesAvail - 1] == 0x0A)));
                // Drops the trailing line feed.
                s = new String(in, 0, bytesAvail - 1);
            } catch (IOException e) {
                Log.e(TAG, "mIn.read() failed!", e);
                try {
                    mSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "mSocket.close() failed!", e2);
                }
            }

            return s;
        }

        private void ReadInfo() {
            // A read command is the ID of the report it asks for, as two hex digits: "81" for info.
            writeLn(String.format("%02X", tInfo.ReportID));
            String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rInfo = s;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * A non-empty rInfo means the device answered an info read on this connection, so nothing
         * is written before the first reload has finished.
         */
        private void WriteInfo() {
            String s;
            synchronized (lock) {
                if ((rInfo.isEmpty()) || (wInfo.isEmpty())) {
                    return;
                }
                s = wInfo;
                wInfo = "";
            }

            writeLn(s);
            // The reply is read and discarded, which keeps each request paired with its own
            // response line.
            readLn();
        }

        private void ReadConfig() {
            writeLn(String.format("%02X", tConfig.ReportID));
            String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rConfig = s;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteConfig() {
            String s;
            synchronized (lock) {
                if ((rConfig.isEmpty()) || (wConfig.isEmpty())) {
                    return;
                }
                s = wConfig;
                wConfig = "";
            }

            writeLn(s);
            readLn();
        }

        /**
         * The same request is sent once per entry, and the i-th answer is stored at index i. A
         * count of 3 sends the schedule ID three times.
         */
        private void ReadSchedule(int countSchedule) {
            String s;
            if (countSchedule < 0) {
                countSchedule = 0;
            }
            // New arrays drop any schedule writes still pending from before the reload.
            rSchedule = new String[countSchedule];
            wSchedule = new String[countSchedule];
            for (int i = 0; i < countSchedule; i++) {
                writeLn(String.format("%02X", tSchedule.ReportID));
                s = readLn();
                // An empty answer stops the reads, leaves the remaining slots null and posts no
                // message 3.
                if (s.isEmpty()) {
                    return;
                }
                synchronized (lock) {
                    rSchedule[i] = s;
                }
            }
            Message msg = mHandler.obtainMessage();
            msg.what = 3;
            mHandler.sendMessage(msg);
        }

        /**
         * Entries are skipped when they have no received line or no pending write. Each line that
         * is sent is cleared so it goes out once.
         */
        private void WriteSchedule(int countSchedule) {
            String s;
            for (int i = 0; i < countSchedule; i++) {
                synchronized (lock) {
                    // Guards against a countSchedule larger than the arrays, which happens when
                    // ReadSchedule was given a negative count.
                    if (i >= wSchedule.length) {
                        break;
                    }
                    if (rSchedule[i]==null) {
                        continue;
                    }
                    if (rSchedule[i].isEmpty()) {
                        continue;
                    }
                    if (wSchedule[i]==null) {
                        continue;
                    }
                    if (wSchedule[i].isEmpty()) {
                        continue;
                    }
                    s = wSchedule[i];
                    wSchedule[i] = "";
                }

                writeLn(s);
                readLn();
            }
        }

        private void ReadExpert() {
            writeLn(String.format("%02X", tExpert.ReportID));
            String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rExpert = s;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 4;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteExpert() {
            String s;
            synchronized (lock) {
                if ((rExpert.isEmpty()) || (wExpert.isEmpty())) {
                    return;
                }
                s = wExpert;
                wExpert = "";
            }

            writeLn(s);
            readLn();
        }

        private void ReadExpertWeather() {
            writeLn(String.format("%02X", tExpertWeather.ReportID));
            String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rExpertWeather = s;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 5;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteExpertWeather() {
            String s;
            synchronized (lock) {
                if ((rExpertWeather.isEmpty()) || (wExpertWeather.isEmpty())) {
                    return;
                }
                s = wExpertWeather;
                wExpertWeather = "";
            }

            writeLn(s);
            readLn();
        }

        private void ReadChart() {
            writeLn(String.format("%02X", tChart.ReportID));
            String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rChart = s;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 6;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Unlike the report writes, a command needs no earlier read and is sent as soon as it is
         * queued.
         */
        private void WriteCommand() {
            String s;
            synchronized (lock) {
                if (wCommand.isEmpty()) {
                    return;
                }
                s = wCommand;
                wCommand = "";
            }

            writeLn(s);
            readLn();
        }

        /**
         * Closes the socket without touching running. Reads blocked in readLn then fail, and the
         * loops decide whether to reconnect.
         */
        private void disconnect() {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "mSocket.close() failed!", e);
                }
            }
        }

        @Override
        public void run() {
            // Kept outside the loops so WriteSchedule uses the count from the latest reload.
            int countSchedule = 0;

            while (running) {
                // Every connection, including each reconnect, starts with no received data and no
                // pending writes.
                rInfo = "";
                wInfo = "";
                rConfig = "";
                wConfig = "";
                rSchedule = new String[0];
                wSchedule = new String[0];
                rExpert = "";
                wExpert = "";
                rExpertWeather = "";
                wExpertWeather = "";
                rChart = "";
                wCommand = "";

                mState = STATE_CONNECTING;
                sendMessage(String.format(mContext.getString(R.string.msg_connectingto), mAddress));

                // Trace: try 1 connects at once, tries 2 to 5 each wait one second first, and on
                // try 6 the thread reports no connection and returns, giving five attempts in all.
                int tries = 0;
                while (true) {
                    tries++;
                    if (tries > 5) {
                        running = false;
                        mState = STATE_DISCONNECTED;
                        sendMessage(mContext.getString(R.string.msg_noconnection));
                    }
                    // A socket from an earlier failed try is closed before a new one is made.
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    if (!running) {
                        return;
                    }
                    if (tries > 1) {
                        // The wait is split into 100 ms steps so that a disconnect during the
                        // pause ends the thread within about 100 ms.
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.sleep(100);
                                if (!running) {
                                    return;
                                }
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    }
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                    // Discovery is cancelled before connecting, since a running discovery slows
                    // RFCOMM connections.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    // The device is only looked up anew when the address changed. The socket and
                    // streams are created anew on every try, as a closed socket cannot connect.
                    if ((mDevice == null) || (!mDevice.getAddress().equals(mAddress))) {
                        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
                    }
                    try {
                        mSocket = mDevice.createRfcommSocketToServiceRecord(UUID_SPP);
                    } catch (IOException e) {
                        sendMessage("mDevice.createRfcommSocketToServiceRecord() failed: " + e.getMessage());
                        Log.e(TAG, "mDevice.createRfcommSocketToServiceRecord() failed!", e);
                        // Each continue starts the next try, so a failure here counts toward the
                        // limit of five.
                        continue;
                    }
                    try {
                        mIn = mSocket.getInputStream();
                        mOut = mSocket.getOutputStream();
                    } catch (IOException e) {
                        sendMessage("mSocket.get*Stream() failed: " + e.getMessage());
                        Log.e(TAG, "mSocket.get*Stream() failed!", e);
                        continue;
                    }
                    try {
                        mSocket.connect();
                    } catch (IOException e) {
                        Log.e(TAG, "mSocket.connect() failed!", e);
                        continue;
                    }
                    break;
                }

                // Handshake: the device report must parse and must name TWILED hardware with the
                // expected minor version. Any mismatch posts its own message and stops the thread
                // for good, without retrying.
                writeLn(String.format("%02X", tDevice.ReportID));
                tDevice device = new tDevice();
                if (!device.setString(readLn())) {
                    mState = STATE_DISCONNECTED;
                    sendMessage(mContext.getString(R.string.msg_wrongdata));
                    disconnect();
                    running = false;
                    return;
                }
                // A device in bootloader mode answers with type DEVICE_BOOTLOADER and is reported
                // separately from foreign hardware.
                if (device.Device == BuildConfig.DEVICE_BOOTLOADER) {
                    mState = STATE_DISCONNECTED;
                    sendMessage(mContext.getString(R.string.msg_bootloader));
                    disconnect();
                    running = false;
                    return;
                }
                if (device.Device != BuildConfig.DEVICE_TWILED) {
                    mState = STATE_DISCONNECTED;
                    sendMessage(mContext.getString(R.string.msg_wronghardware));
                    disconnect();
                    running = false;
                    return;
                }
                if (device.Minor != BuildConfig.MINOR) {
                    mState = STATE_DISCONNECTED;
                    sendMessage(mContext.getString(R.string.msg_wrongfirmware));
                    disconnect();
                    running = false;
                    return;
                }

                boolean reload;
                int counter = 0;

                // Forces a full read on the first pass of each connection.
                synchronized (lock) {
                    forceReload = true;
                }

                while (running) {
                    synchronized (lock) {
                        reload = forceReload;
                    }

                    if (reload) {
                        mState = STATE_CONNECTING;
                        sendMessage(mContext.getString(R.string.msg_readingdata));

                        // Info is parsed into a fresh tInfo here so that its schedule count is
                        // known before the schedule is read, without touching TWILED.info, which
                        // the UI fills through getInfo.
                        ReadConfig();
                        ReadInfo();
                        tInfo info = new tInfo();
                        info.setString(rInfo);
                        countSchedule = info.CountSchedule;
                        ReadSchedule(countSchedule);
                        ReadExpert();
                        ReadExpertWeather();
                        ReadChart();

                        // STATE_CONNECTED is only announced after all reports have been read.
                        mState = STATE_CONNECTED;
                        sendMessage("");

                        synchronized (lock) {
                            forceReload = false;
                        }
                    }

                    // Config and info writes are checked on every pass, about every 20 ms plus I/O
                    // time.
                    WriteConfig();
                    WriteInfo();

                    counter = counter + 1;
                    // Every 25th pass, about every half second plus I/O time, the other writes are
                    // flushed, and info and config are re-read so the UI sees changes made on the
                    // device.
                    if (counter == 25) {
                        counter = 0;
                        WriteSchedule(countSchedule);
                        WriteExpert();
                        WriteExpertWeather();
                        WriteCommand();
                        ReadInfo();
                        ReadConfig();
                    }

                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        // ignored
                    }
                    // A socket closed by a failed read or write, or by reconnect, ends the
                    // session; while running is true, the outer loop resets the buffers and
                    // connects again.
                    if (!mSocket.isConnected()) {
                        break;
                    }
                }
            }

            // Reached only when running was cleared, so the disconnected state and message are
            // final.
            mState = STATE_DISCONNECTED;
            sendMessage(mContext.getString(R.string.msg_disconnected));
            disconnect();
            running = false;
        }

        public String getAddress() {
            return mAddress;
        }
    }
}
