/*
 * Holds the live status report: the schedule count, the status, error and flag bytes, the device
 * clock, the current schedule line and the measured values. setString checks the ReportID byte and
 * reads the fields in order. getString writes the same layout behind a leading 0x01 byte and can
 * replace the line, clock or color with placeholders. A new instance starts with the phone's
 * current local time through setNow.
 */
package de.veldavio.twiled;

import android.util.Log;

import java.util.Calendar;

class tInfo {
  static final int ReportID = 0x81;

  /**
   * The measurement fields hold this value until a report sets them.
   */
  static final int MEASURE_NONE = 32767; // 0x7fff

  int             CountSchedule;

  int             Status;
  int             Error;
  int             Flag;

  int             Line;

  tDateTime       DateTime = new tDateTime();

  tSchedule       ScheduleLine = new tSchedule();

  int             Voltage = MEASURE_NONE;
  int             TempWater = MEASURE_NONE;
  int             TempBoard = MEASURE_NONE;
  int             TempSlave = MEASURE_NONE;

  // flags

  private static final int S_CLOUD  = 1 << 0;
  private static final int S_STORM  = 1 << 1;
  private static final int S_COOLER = 1 << 2;
  private static final int S_HEATER = 1 << 3;
  private static final int S_TIMER  = 1 << 5;

  private static final int IF_EEPROMSAVE = 1 << 4;

  // error

  static final int ERR_OVERTEMP    = 1 << 0;
  static final int ERR_UNDERVOLT   = 1 << 1;
  static final int ERR_QUARZ       = 1 << 2;
  static final int ERR_CHECKSUM    = 1 << 3;
  static final int ERR_RAMFULL     = 1 << 4;
  static final int ERR_TEMPBOARD   = 1 << 5;
  static final int ERR_RTC         = 1 << 6;
  static final int ERR_PWM         = 1 << 7;

// constructor

  tInfo() {
    setNow();
    }

// status

  boolean isStatusCloud()
    {
    return (Status & S_CLOUD) != 0;
    }

  boolean isStatusStorm()
    {
    return (Status & S_STORM) != 0;
    }

  boolean isStatusCooler()
    {
    return (Status & S_COOLER) != 0;
    }

  boolean isStatusHeater()
    {
    return (Status & S_HEATER) != 0;
    }

  boolean isStatusTimer()
    {
    return (Status & S_TIMER) != 0;
    }

  boolean isFlagEEPROMSave() {
    return (Flag & IF_EEPROMSAVE) != 0;
    }

  /**
   * Fills DateTime from the local calendar: 2024 becomes year 24, Calendar.MONTH is zero-based so
   * March (2) becomes 3, and 987 ms becomes Jiffy 98 in hundredths of a second; DST is always set
   * to 0.
   */
  void setNow() {
    Calendar cal = Calendar.getInstance();
    cal.getTime();

    DateTime.DST = 0;
    DateTime.Year = cal.get(Calendar.YEAR) - 2000;
    DateTime.Month = cal.get(Calendar.MONTH) + 1;
    DateTime.Day = cal.get(Calendar.DATE);
    DateTime.Hour = cal.get(Calendar.HOUR_OF_DAY);
    DateTime.Minute = cal.get(Calendar.MINUTE);
    DateTime.Second = cal.get(Calendar.SECOND);
    DateTime.Jiffy = cal.get(Calendar.MILLISECOND) / 10;
    }

// I/O

  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();

    hs.setString(s);

    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tInfo ReportID");
      }
    else {
      CountSchedule = hs.get_uint8();

      Status = hs.get_uint8();

      Error = hs.get_uint8();
      Flag = hs.get_uint8();

      Line = hs.get_int8();

      DateTime = hs.get_datetime();

      // ScheduleLine is filled in place, unlike DateTime, which is replaced by the object
      // get_datetime returns.
      ScheduleLine.Hour = hs.get_int8();
      ScheduleLine.Minute = hs.get_int8();
      ScheduleLine.Alt = hs.get_int16();
      ScheduleLine.Color16 = hs.get_color16();
      ScheduleLine.Switch = hs.get_uint8();

      TempWater = hs.get_int16();
      // TempBoard therefore keeps its previous value, which is MEASURE_NONE unless it is set
      // elsewhere.
      hs.get_int16(); // board temperature slot, not taken over
      Voltage = hs.get_int16();
      TempSlave = hs.get_int16();

      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tInfo length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      } 
    return Result;
    }

  /**
   * t, c and l each choose between a stored value and a placeholder: -1 for the line, and the
   * objects built by tDateTime(true) and tColor(true) for the clock and color.
   */
  public String getString(boolean t, boolean c, boolean l) {
    HexString hs = new HexString();

    hs.set_uint8(0x01);

    hs.set_uint8(CountSchedule);

    hs.set_uint8(Status);

    hs.set_uint8(Error);
    hs.set_uint8(Flag);

    if (l) {
      hs.set_int8(Line);
      }
    else {
      hs.set_int8(-1);
      }

    if (t) {
      hs.set_datetime(DateTime);
      }
    else {
      hs.set_datetime(new tDateTime(true));
      }

    hs.set_int8(ScheduleLine.Hour);
    hs.set_int8(ScheduleLine.Minute);
    hs.set_int16(ScheduleLine.Alt);
    if (c) {
      hs.set_color16(ScheduleLine.Color16);
      }
    else {
      hs.set_color16(new tColor(true));
      }
    hs.set_uint8(ScheduleLine.Switch);

    hs.set_int16(TempWater);
    hs.set_int16(TempBoard);
    hs.set_uint16(Voltage);
    hs.set_int16(TempSlave);
    return hs.getString();
    }

  }
