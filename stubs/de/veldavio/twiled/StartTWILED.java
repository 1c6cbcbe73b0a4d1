package de.veldavio.twiled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The start, not a test: does the host's part under Robolectric (a bonded controller named
 * BuildConfig.BT_NAME, the Controller stand-in with sample report lines), starts TWILED, and prints
 * what the screen shows and the values that TWILED's statics got. mvn -q test -Dtest=StartTWILED
 */
@RunWith(RobolectricTestRunner.class)
public class StartTWILED {
    static final String ADDRESS = "00:11:22:33:44:55";

    static final String[] LINES = {
        // info: 2 schedule lines, status cloud+storm, line -1, 2026-12-16 12:30:00, line 8:00 at
        // 100 % on all channels, switch LCD backlight, water 25.0, no board, 12.0 V, no slave
        "81" + "02" + "03" + "00" + "10" + "FF" + "1A0C100C1E000000" + "0800" + "0000"
                + "006400640064006400640064006400640064006400640064" + "20"
                + "00FA" + "7FFF" + "0078" + "7FFF",
        // config: auto, Fahrenheit, fans 10 to 255, backlight 5 to 100, colour names 0 to 11,
        // cloud 100/3, storm 16/2, latitude -50.1, longitude 8.5
        "82" + "01" + "04" + "0A" + "FF" + "05" + "64" + "00" + "000102030405060708090A0B"
                + "0064" + "0003" + "0010" + "0002" + "FE0B" + "0055",
        // schedule: line 0 at 8:00 with clouds, line 1 at 20:30, altitude -10, with storms
        "83" + "00" + "08" + "00" + "0000" + "646464640000000000000000" + "40",
        "83" + "01" + "14" + "1E" + "FFF6" + "000000000A0A0A0A00000000" + "80",
        // expert: prescaler 1, bitrate 2, night backlight 10, chart scale 1, offset -3, water
        // 20.0 to 26.0, chart every 60, time zone +60 with DST, no IR codes
        "85" + "00" + "00" + "01" + "02" + "00" + "00" + "0A" + "01" + "FD" + "00" + "00C8" + "0104"
                + "0000" + "003C" + "003C" + "01" + "00000000000000000000000000000000",
        // weather: steps 100, 50, lightning 10, alphas 128 and 64, balance 100, moon 5 a channel
        "86" + "0064" + "0032" + "000A" + "80" + "40" + "64"
                + "000500050005000500050005000500050005000500050005"
                + "646464646464646464646464" + "FFFFFFFFFFFFFFFFFFFFFFFF" + "000000000000000000000000",
        // chart: 25.0, none, -10.0
        "87" + "00FA" + "7FFF" + "FF9C",
    };

    /**
     * The host's Bluetooth: one bonded device at ADDRESS, named BuildConfig.BT_NAME.
     */
    static void bond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(BuildConfig.BT_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /**
     * Runs the main looper, where Comm's messages arrive, one message at a time until done or 10 s
     * have passed.
     */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return done.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        bond();
        ActivityController<TWILED> twiled = Robolectric.buildActivity(TWILED.class).setup();
        TextView state = twiled.get().findViewById(R.id.state);
        String[] shown = {""};
        BooleanSupplier connected = () -> {
            if (!state.getText().toString().equals(shown[0])) {
                shown[0] = state.getText().toString();
                System.out.println("screen: " + shown[0]);
            }
            return shown[0].equals(ADDRESS);
        };
        idleUntil(() -> connected.getAsBoolean() || !shown[0].isEmpty());
        // Started after TWILED, so that the screen shows the connecting text first.
        Controller controller = new Controller(ADDRESS, LINES);
        controller.start();
        idleUntil(connected);

        tInfo info = TWILED.info;
        tConfig config = TWILED.config;
        System.out.println(String.format("info: %d schedule lines, status %d, line %d, 20%02d-%02d-%02d %02d:%02d, water %s, "
                + "voltage %d", info.CountSchedule, info.Status, info.Line, info.DateTime.Year, info.DateTime.Month,
                info.DateTime.Day, info.DateTime.Hour, info.DateTime.Minute, config.formatTemperatureUnit(info.TempWater),
                info.Voltage));
        System.out.println(String.format("config: mode %d, flag %d, fans %d to %d, latitude %d, longitude %d",
                config.Mode, config.Flag, config.FanLow, config.FanHigh, config.Lat, config.Lon));
        for (tSchedule s : TWILED.scheduleArray.scheduleArray) {
            System.out.println(String.format("schedule line %d: %02d:%02d, altitude %d, colour %s, switch %d", s.Line,
                    s.Hour, s.Minute, s.Alt, Arrays.toString(s.Color16.Channel), s.Switch));
        }
        System.out.println(String.format("expert: offset %d, water %d to %d, time zone %d DST %d", TWILED.expert.TempOffset,
                TWILED.expert.TempWaterLow, TWILED.expert.TempWaterHigh, TWILED.expert.TimeZone.Offset,
                TWILED.expert.TimeZone.DST));
        System.out.println(String.format("weather: cloud step %d, storm step %d, moon %s", TWILED.expertWeather.CloudStep,
                TWILED.expertWeather.StormStep, Arrays.toString(TWILED.expertWeather.MoonColor16.Channel)));
        System.out.println("chart: " + Arrays.toString(TWILED.chart.Measure));

        twiled.destroy();
        controller.interrupt();
        controller.join();
    }
}
