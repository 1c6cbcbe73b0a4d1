/*
 * Tests the report classes with no controller and no link. Each report is filled in, written, made
 * into a read line by asRead, parsed back, and compared. Lines that are short, long or carry
 * another ID are checked to be refused. Temperature conversion, flag and switch bits, channel
 * letters and setNow are also checked.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The report lines, their hex codec, and the reports' helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * A written line as the controller sends it back: 02 becomes 82 and so on.
     */
    private static String asRead(String line) {
        // Swaps only the first hex digit, so it holds for written IDs 00 to 0F: "0301..." becomes
        // "8301...".
        return "8" + line.substring(1);
    }

    @Test
    public void reportsReadBackWhatTheyWrite() {
        tSchedule schedule = new tSchedule();
        schedule.Line = 1;
        schedule.Hour = -1;
        schedule.Minute = 59;
        schedule.Alt = -10;
        schedule.Color16.Channel[0] = 255;
        schedule.Switch = 0xE0;
        // 03 ID, 01 Line, FF for Hour -1, 3B for Minute 59, FFF6 for Alt -10, twelve one-byte
        // channels with channel 0 as FF, then E0 for Switch.
        assertEquals("0301FF3BFFF6FF0000000000000000000000E0", schedule.getString());
        tSchedule scheduleRead = new tSchedule();
        // A schedule line is read only as ID 83, so the written 03 must be converted first.
        assertTrue(scheduleRead.setString(asRead(schedule.getString())));
        assertEquals(-1, scheduleRead.Hour);
        assertEquals(-10, scheduleRead.Alt);
        assertEquals(255, scheduleRead.Color16.Channel[0]);

        tConfig config = new tConfig();
        config.Flag = 0x8C;
        config.ColorName.Channel[11] = 200;
        config.StormD = 65535;
        // The read-back below expects -32768 and 65535, so Lat reads as signed and StormD as
        // unsigned 16 bits.
        config.Lat = -32768;
        tConfig configRead = new tConfig();
        assertTrue(configRead.setString(asRead(config.getString())));
        // Comparing whole written lines checks every field, not only the ones asserted.
        assertEquals(config.getString(), configRead.getString());
        assertEquals(65535, configRead.StormD);
        assertEquals(-32768, configRead.Lat);

        tInfo info = new tInfo();
        info.Line = -1;
        info.DateTime.DST = 1;
        info.ScheduleLine.Alt = -2;
        // 40000 is above 32767, so this colour channel must read back unsigned.
        info.ScheduleLine.Color16.Channel[11] = 40000;
        info.TempWater = -55;
        info.TempSlave = tInfo.MEASURE_NONE;
        tInfo infoRead = new tInfo();
        assertTrue(infoRead.setString(asRead(info.getString(true, true, true))));
        assertEquals(info.getString(true, true, true), infoRead.getString(true, true, true));
        assertEquals(-1, infoRead.Line);
        assertEquals(-2, infoRead.ScheduleLine.Alt);
        assertEquals(40000, infoRead.ScheduleLine.Color16.Channel[11]);
        assertEquals(-55, infoRead.TempWater);

        tExpert expert = new tExpert();
        expert.TempOffset = -3;
        expert.TempWaterLow = -100;
        expert.TimeZone.Offset = -300;
        expert.TimeZone.DST = 1;
        expert.IRCode[7] = 0xFFFF;
        tExpert expertRead = new tExpert();
        assertTrue(expertRead.setString(asRead(expert.getString())));
        assertEquals(expert.getString(), expertRead.getString());
        assertEquals(-3, expertRead.TempOffset);
        assertEquals(-100, expertRead.TempWaterLow);
        assertEquals(-300, expertRead.TimeZone.Offset);
        assertEquals(0xFFFF, expertRead.IRCode[7]);

        tExpertWeather weather = new tExpertWeather();
        weather.LightningP = 1000;
        weather.MoonColor16.Channel[0] = 40000;
        weather.WeatherDelay.Channel[11] = 7;
        tExpertWeather weatherRead = new tExpertWeather();
        assertTrue(weatherRead.setString(asRead(weather.getString())));
        assertEquals(weather.getString(), weatherRead.getString());
        assertEquals(40000, weatherRead.MoonColor16.Channel[0]);

        tChart chart = new tChart();
        // 00FA is 250 and FF9C is -100, and 7FFF (32767) must equal tInfo.MEASURE_NONE for the
        // array to match.
        assertTrue(chart.setString("8700FA7FFFFF9C"));
        assertArrayEquals(new int[] {250, tInfo.MEASURE_NONE, -100}, chart.Measure);
    }

    @Test
    public void shortWrongAndLongLinesAreRefused() {
        String line = asRead(new tExpert().getString());
        tExpert expert = new tExpert();
        // One byte short, one byte long, then a changed ID; each must fail.
        assertFalse(expert.setString(line.substring(0, line.length() - 2)));
        assertFalse(expert.setString(line + "00"));
        assertFalse(expert.setString("86" + line.substring(2)));
        // A line not passed through asRead keeps ID 02 and is refused.
        assertFalse(new tConfig().setString(new tConfig().getString()));
        // After the ID, (8 - 2) / 4 gives one measure, read from 00FA; the offset then stands at
        // 6, not 8, so the length check refuses the line.
        assertFalse(new tChart().setString("8700FA7F"));

        tDevice device = new tDevice();
        assertFalse(device.setString(""));
        assertFalse(device.setString("80010"));
        // "zz" is not hex, so that byte reads as 0 while the length still matches.
        assertTrue(device.setString("80zz05"));
        assertEquals(0, device.Device);
        assertEquals(5, device.Minor);
    }

    @Test
    public void temperaturesInCelsiusAndFahrenheit() {
        tConfig config = new tConfig();
        // Values are tenths of a degree: 250 is 25.0 and -55 is -5.5.
        assertEquals("25.0", config.formatTemperature(250));
        assertEquals("-5.5\u00b0C", config.formatTemperatureUnit(-55));
        assertEquals(250, config.parseTemperature("25"));

        config.setFlagFahrenheit(true);
        // 25.0 °C times 9/5 plus 32 gives 77.0 °F, and parsing 77 gives 250 back; 0 °F is -17.8
        // °C, which is -178 tenths.
        assertEquals("77.0", config.formatTemperature(250));
        assertEquals("77.0\u00b0F", config.formatTemperatureUnit(250));
        assertEquals(250, config.parseTemperature("77"));
        assertEquals(-178, config.parseTemperature("0"));
    }

    @Test
    public void flags() {
        tConfig config = new tConfig();
        config.setFlagLCD20x4(true);
        config.setFlagAMPM(true);
        assertTrue(config.isFlagLCD20X4() && config.isFlagAMPM() && !config.isFlagFahrenheit());
        config.setFlagLCD20x4(false);
        config.setFlagFahrenheit(false);
        // With LCD20x4 cleared and Fahrenheit never set, only AM/PM stays, which shows its bit is
        // 1 << 3.
        assertEquals(1 << 3, config.Flag);

        tSchedule schedule = new tSchedule();
        schedule.Switch = 0x1F;
        schedule.setSwitchStorm(true);
        schedule.setSwitchLCDBL(true);
        schedule.setSwitchCloud(false);
        assertTrue(schedule.isSwitchStorm() && schedule.isSwitchLCDBL() && !schedule.isSwitchCloud());
        schedule.setSwitchStorm(false);
        // The switch ends as 0x1F plus the LCD backlight bit 0x20, so the storm and cloud bits lie
        // above the low six.
        assertEquals(0x3F, schedule.Switch);

        tInfo info = new tInfo();
        info.Status = 0x2A;
        // 0x2A sets bits 1, 3 and 5, and the test reads these as storm, heater and timer.
        assertTrue(info.isStatusStorm() && info.isStatusHeater() && info.isStatusTimer());
        assertFalse(info.isStatusCloud() || info.isStatusCooler() || info.isFlagEEPROMSave());
        info.Flag = 0x10;
        assertTrue(info.isFlagEEPROMSave());

        assertEquals("A", tConfig.getLetterChannel(0));
        assertEquals("L", tConfig.getLetterChannel(11));
    }

    @Test
    public void setNowTakesTheLocalTime() {
        tInfo info = new tInfo();
        info.setNow();
        Calendar cal = Calendar.getInstance();
        // Year counts from 2000 and Month from 1, while Calendar's month starts at 0.
        assertEquals(cal.get(Calendar.YEAR) - 2000, info.DateTime.Year);
        assertEquals(cal.get(Calendar.MONTH) + 1, info.DateTime.Month);
        assertEquals(cal.get(Calendar.DATE), info.DateTime.Day);
        assertTrue(info.DateTime.Jiffy >= 0 && info.DateTime.Jiffy < 100);
        assertEquals(0, info.DateTime.DST);
    }
}
