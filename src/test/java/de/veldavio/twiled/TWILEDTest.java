/*
 * Runs TWILED under Robolectric against a Controller thread that answers on the shadowed Bluetooth
 * socket with StartTWILED's sample lines. Each test bonds the sample device and starts the
 * activity. It then drives the main looper with idleUntil until the screen, TWILED's statics or
 * the Controller's received list reach the expected state. Because the reports are static, tests
 * change and read them through the class, and tearDown destroys the activity before stopping the
 * Controller.
 */
package de.veldavio.twiled;

import static de.veldavio.twiled.StartTWILED.ADDRESS;
import static de.veldavio.twiled.StartTWILED.LINES;
import static de.veldavio.twiled.StartTWILED.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * What the app does, run from TWILED's start against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TWILEDTest {
    /**
     * A second address that bond leaves unbonded; it is reached only by calling connect directly.
     */
    private static final String OTHER = "66:77:88:99:AA:BB";

    /**
     * Refuses the app's first socket, as a device does while Bluetooth is still turning on.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowRefusingDevice extends ShadowBluetoothDevice {
        static volatile boolean refused;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Refuses just once, and never the Controller's own thread, which makes a socket to
            // the same address to serve it.
            if (!refused && !(Thread.currentThread() instanceof Controller)) {
                refused = true;
                throw new IOException("Bluetooth is off");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    private ActivityController<TWILED> twiled;
    private Controller controller;

    @Before
    public void setUp() {
        StartTWILED.bond();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Nulling both fields lets refusesAWrongController and givesUpWithoutAConnection call
        // tearDown mid-test without doing the work twice.
        if (twiled != null) {
            twiled.destroy();
            twiled = null;
        }
        if (controller != null) {
            // interrupt breaks the Controller's sleeps with InterruptedException; join waits so
            // that no old Controller still serves the next test.
            controller.interrupt();
            controller.join();
            controller = null;
        }
    }

    private String screen() {
        return ((TextView) twiled.get().findViewById(R.id.state)).getText().toString();
    }

    private String text(int id) {
        return twiled.get().getString(id);
    }

    private void serve(String... lines) {
        controller = new Controller(ADDRESS, lines);
        controller.start();
    }

    private void connect() throws InterruptedException {
        serve(LINES);
        twiled = Robolectric.buildActivity(TWILED.class).setup();
        // The screen shows the address only after Comm reports the connected state.
        assertTrue(idleUntil(() -> screen().equals(ADDRESS)));
    }

    private boolean received(String line) throws InterruptedException {
        return idleUntil(() -> controller.received.contains(line));
    }

    private static boolean linkEnded() {
        // Finds Comm's link thread by its class name; none left means the link is ended.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("Comm$CommThread"));
    }

    private int count(String line) {
        // received is a synchronized list, and Collections.frequency iterates it, so the list's
        // lock must be held.
        synchronized (controller.received) {
            return Collections.frequency(controller.received, line);
        }
    }

    @Test
    public void startConnectsAndShowsTheState() throws InterruptedException {
        twiled = Robolectric.buildActivity(TWILED.class).setup();
        // The Controller starts after the activity, so the connecting text, formatted with the
        // address, shows first.
        assertTrue(idleUntil(() -> screen().equals(String.format(text(R.string.msg_connectingto), ADDRESS))));
        serve(LINES);
        assertTrue(idleUntil(() -> screen().equals(ADDRESS)));
        // The device read 80 is the first line sent on a new link.
        assertEquals("80", controller.received.get(0));
        assertEquals(ADDRESS, TWILED.comm.getAddress());
    }

    @Test
    public void refusesAWrongController() throws InterruptedException {
        // Against the default 800105, 8001 is one byte short, and each other reply changes one
        // byte.
        String[] replies = {"8001", "800005", "800205", "800104"};
        int[] messages = {R.string.msg_wrongdata, R.string.msg_bootloader, R.string.msg_wronghardware,
            R.string.msg_wrongfirmware};
        for (int i = 0; i < replies.length; i++) {
            serve(replies[i]);
            twiled = Robolectric.buildActivity(TWILED.class).setup();
            int message = messages[i];
            assertTrue(replies[i], idleUntil(() -> screen().equals(text(message))));
            assertTrue(idleUntil(TWILEDTest::linkEnded));
            assertEquals("", TWILED.comm.getAddress());
            // Only the device read goes out before the link is refused.
            assertEquals(Collections.singletonList("80"), controller.received);
            tearDown();
        }
    }

    @Test
    public void givesUpWithoutAConnection() throws Exception {
        // With no bonded device, onCreate shows the no-connection text at once and starts no link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        twiled = Robolectric.buildActivity(TWILED.class).setup();
        assertEquals(text(R.string.msg_noconnection), screen());
        assertTrue(linkEnded());
        tearDown();

        StartTWILED.bond();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(Controller.UUID_SPP);
        socket.close();
        // No Controller runs here, so the connect gets no answer, ends with the no-connection
        // text, and leaves no address.
        twiled = Robolectric.buildActivity(TWILED.class).setup();
        assertTrue(idleUntil(() -> screen().equals(text(R.string.msg_noconnection))));
        assertTrue(idleUntil(TWILEDTest::linkEnded));
        assertEquals("", TWILED.comm.getAddress());
    }

    @Test
    public void loadsEverything() throws InterruptedException {
        connect();
        // Taken from LINES: the info line's 02 gives CountSchedule, 1A gives year 26, 00FA gives
        // 250, and the config's FE0B gives Lat 65035 - 65536 = -501.
        assertEquals(2, TWILED.info.CountSchedule);
        assertEquals(-1, TWILED.info.Line);
        assertEquals(26, TWILED.info.DateTime.Year);
        assertEquals(250, TWILED.info.TempWater);
        assertEquals(-501, TWILED.config.Lat);
        assertTrue(TWILED.config.isFlagFahrenheit());
        assertEquals(2, TWILED.scheduleArray.scheduleArray.size());
        assertEquals(-10, TWILED.scheduleArray.scheduleArray.get(1).Alt);
        assertEquals(-3, TWILED.expert.TempOffset);
        assertEquals(60, TWILED.expert.TimeZone.Offset);
        assertEquals(5, TWILED.expertWeather.MoonColor16.Channel[11]);
        assertEquals(255, TWILED.expertWeather.LightningMask.Channel[0]);
        assertEquals("[250, 32767, -100]", Arrays.toString(TWILED.chart.Measure));
    }

    @Test
    public void setsClockLineAndColour() throws InterruptedException {
        connect();
        TWILED.info.setNow();
        TWILED.info.Line = 1;
        TWILED.info.ScheduleLine.Color16.Channel[0] = 1000;
        String line = TWILED.info.getString(true, true, true);
        TWILED.comm.setInfo(true, true, true);
        assertTrue(received(line));
        // In the written info line, characters 10 and 11 hold Line and characters 36 to 39 hold
        // colour channel 0: 1 writes 01 and 1000 writes 03E8.
        assertEquals("01" + "03E8", line.substring(10, 12) + line.substring(36, 40));

        TWILED.comm.setInfo(false, false, false);
        String kept = TWILED.info.getString(false, false, false);
        assertTrue(received(kept));
        // With all three flags false, Line, the date-time bytes and every 16-bit colour channel
        // are written as the keep value -1, that is FF and FFFF.
        assertEquals("FF" + "FFFFFFFFFFFFFFFF", kept.substring(10, 28));
        assertEquals(String.join("", Collections.nCopies(12, "FFFF")), kept.substring(36, 84));
    }

    @Test
    public void writesTheConfiguration() throws InterruptedException {
        connect();
        TWILED.config.Mode = tConfig.MOD_GEO;
        TWILED.config.Lon = -85;
        String line = TWILED.config.getString();
        TWILED.comm.setConfig();
        assertTrue(received(line));
        // The Controller holds the written config as its 82 line; the fresh object gets Lon -85
        // only if Comm reads the config back after writing it.
        TWILED.config = new tConfig();
        assertTrue(idleUntil(() -> TWILED.config.Lon == -85));
        assertEquals(tConfig.MOD_GEO, TWILED.config.Mode);
    }

    @Test
    public void writesScheduleExpertWeatherAndCommands() throws InterruptedException {
        connect();
        tSchedule schedule = TWILED.scheduleArray.scheduleArray.get(1);
        schedule.Hour = 21;
        TWILED.comm.setDataArray(1);
        TWILED.expert.TempOffset = -5;
        TWILED.comm.setExpert();
        TWILED.expertWeather.StormStep = 51;
        TWILED.comm.setExpertWeather();
        TWILED.comm.setCommand(42);
        assertTrue(received(schedule.getString()));
        assertTrue(received(TWILED.expert.getString()));
        assertTrue(received(TWILED.expertWeather.getString()));
        // setCommand(42) goes out as 04 then 2A, as tCommand builds it.
        assertTrue(received("042A"));
    }

    @Test
    public void refreshReadsEverythingAgain() throws InterruptedException {
        connect();
        // In the held expert line, the offset byte FD (-3) becomes F0 (-16) before the refresh.
        controller.put(LINES[4].replace("0A01FD", "0A01F0"));
        TWILED.comm.refresh();
        assertTrue(idleUntil(() -> TWILED.expert.TempOffset == -16 && count("87") == 2));
        // Four schedule reads: two loads, each asking once for each of the two schedule lines.
        assertEquals(4, count("83"));
    }

    @Test
    @Config(shadows = ShadowRefusingDevice.class)
    public void disconnectsReconnectsAndSwitches() throws Exception {
        ShadowRefusingDevice.refused = false;
        connect();
        // The first socket was refused, yet connect succeeded, so Comm tried again.
        assertTrue(ShadowRefusingDevice.refused);
        controller.drop();
        // After the drop the app reconnects and loads again, so the weather read 86 and the device
        // read 80 have each been sent twice.
        assertTrue(idleUntil(() -> count("86") == 2 && screen().equals(ADDRESS)));
        assertEquals(2, count("80"));

        TWILED.comm.connect(OTHER);
        assertTrue(idleUntil(() -> screen().equals(OTHER)));
        assertEquals(OTHER, TWILED.comm.getAddress());
        // The switch to OTHER sends a third device read.
        assertEquals(3, count("80"));

        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER)
                .createRfcommSocketToServiceRecord(Controller.UUID_SPP);
        twiled.destroy();
        twiled = null;
        assertTrue(idleUntil(TWILEDTest::linkEnded));
        // The socket for OTHER, taken before destroy, must be unconnected afterwards.
        assertFalse(socket.isConnected());
        assertEquals("", TWILED.comm.getAddress());
    }
}
