/*
 * Starts the app. onCreate makes one Comm that reports back through a main-looper Handler, then
 * asks it to connect to the first bonded Bluetooth device named BuildConfig.BT_NAME, or shows the
 * no-connection text when none has that name. The report objects are static, so Comm and the tests
 * reach them through the class. On the Handler, message 0 updates the state text, and messages 1
 * to 6 each ask Comm for one report.
 */
package de.veldavio.twiled;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

/**
 * The app's start. Holds the data that Comm reads and writes, connects to the bonded controller
 * and shows the state of the link.
 */
public class TWILED extends Activity {
    /**
     * Static, so they outlive any one activity and are reached as TWILED.info and so on.
     */
    static tInfo info = new tInfo();
    static tConfig config = new tConfig();
    static tScheduleArray scheduleArray = new tScheduleArray();
    static tExpert expert = new tExpert();
    static tExpertWeather expertWeather = new tExpertWeather();
    static tChart chart = new tChart();
    static Comm comm;

    private TextView mState;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String toast = msg.getData().getString("toast");
                    if ((toast != null) && (!toast.isEmpty())) {
                        mState.setText(toast);
                    }
                    // The connected state overrides any toast just shown with the device address.
                    if (msg.arg1 == Comm.STATE_CONNECTED) {
                        mState.setText(msg.getData().getString("device_addr"));
                    }
                    break;
                case 1:
                    comm.getInfo();
                    break;
                case 2:
                    comm.getConfig();
                    break;
                case 3:
                    comm.getScheduleArray();
                    break;
                case 4:
                    comm.getExpert();
                    break;
                case 5:
                    comm.getExpertWeather();
                    break;
                case 6:
                    comm.getChart();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twiled);
        mState = findViewById(R.id.state);

        comm = new Comm(mHandler, this);
        // Only the first device with that name is used; the return skips the no-connection text.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (BuildConfig.BT_NAME.equals(device.getName())) {
                comm.connect(device.getAddress());
                return;
            }
        }
        // Reached only when no bonded device has the name, and then no connect is asked for.
        mState.setText(R.string.msg_noconnection);
    }

    @Override
    protected void onDestroy() {
        // Ends the link before the activity goes; comm is the static set in onCreate.
        comm.disconnect();
        super.onDestroy();
    }
}
