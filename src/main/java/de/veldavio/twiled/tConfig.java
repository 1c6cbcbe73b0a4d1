/*
 * Holds the device configuration and converts it to and from hex report strings through HexString.
 * setString checks the leading report byte against ReportID and then reads each field in a fixed
 * order. getString writes the fields back in the same order behind a leading 0x02 byte, so the two
 * methods must be changed together. Temperatures are stored as integer tenths of a degree Celsius
 * and are converted only for display or input, following the Fahrenheit bit of Flag.
 */
package de.veldavio.twiled;

import android.util.Log;

import java.util.Locale;

public class tConfig {
  static final int ReportID = 0x82;

  int Mode;
  int Flag;
  int FanLow;
  int FanHigh;
  int LCDBLMin;
  int LCDBLMax;
  int TimeLapse;

  /**
   * Replaced by the object get_color8 returns whenever a report is parsed.
   */
  tColor ColorName = new tColor();

  int CloudP;
  int CloudD;
  int StormP;
  int StormD;

  int Lat = 501;
  int Lon = 85;

  // MOD

  static final int MOD_MANUAL  = 0;
  static final int MOD_AUTO    = 1;
  static final int MOD_GEO     = 2;
  static final int MOD_RGBDEMO = 3;
  static final int MOD_FLASH   = 4;
  
// CF

  private static final int CF_LCD20X4 = 1 << 1;
  private static final int CF_FAHRENHEIT = 1 << 2;
  private static final int CF_AMPM = 1 << 3;

// static

  static final int[] Color =
    {
    0xFFFFFFFF,
    0xFFFFFFFF,
    0xFFFF0000,
    0xFF00FF00,
    0xFF0000FF,
    0xFFC000FF,
    0xFFFFFFFF,
    0xFFF0F0FF,
    0xFFFFFFE0,
    0xFFFFFF00,
    0xFFFF0080,
    0xFF4000FF,
    0xFF00FFFF,
    0xFFC000FF,
    0xFFFFC000,
    0xFFC00000
    };

  /**
   * Maps a channel index 0 to 11 to a letter A to L; any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  static String getLetterChannel(int p) {
    String [] LC12 = {"A","B","C","D","E","F","G","H","I","J","K","L"};
    String [] LC4  = {"W","R","G","B"};
    String s;

    s = LC12[p];

    return s;
    }

// format

  String formatTemperature(int value) {
    // value is in tenths of a degree Celsius, and 9*value/50.0 equals value/10*9/5, so 250 gives
    // 45.0 + 32 = 77.0.
    if (isFlagFahrenheit()) {
      return String.format(Locale.getDefault(),"%.01f",(9*value / 50.0) + 32);
      }
    else {
      return String.format(Locale.getDefault(),"%.01f",value / 10.0);
      }
    }

  String formatTemperatureUnit(int value) {
    String s;

    if (isFlagFahrenheit()) {
      s = formatTemperature(value) + "\u00b0F";
      }
    else {
      s = formatTemperature(value) + "\u00b0C";
      }
    return s;
    }

  /**
   * Inverse of formatTemperature: "77" in Fahrenheit mode gives (77-32)*50/9 = 250, and "25.0" in
   * Celsius mode gives 250; Float.parseFloat throws NumberFormatException on text it cannot read.
   */
  int parseTemperature(String s) {
    int value;

    if (isFlagFahrenheit()) {
      value = Math.round((Float.parseFloat(s) - 32) * 50.0f / 9.0f);
      }
    else {
      value = Math.round(Float.parseFloat(s) * 10.0f);
      }
    return value;
    }
    
// flags

  boolean isFlagLCD20X4() {
    return (Flag & CF_LCD20X4) != 0;
    }

  boolean isFlagFahrenheit() {
    return (Flag & CF_FAHRENHEIT) != 0;
    }

  boolean isFlagAMPM() {
    return (Flag & CF_AMPM) != 0;
    }

  void setFlagLCD20x4(boolean e) {
    if (e) {
      Flag |= CF_LCD20X4;
      }
    else {
      // Masking with 0xffff keeps Flag within 16 bits: ~CF_LCD20X4 is 0xFFFFFFFD, so the mask
      // becomes 0xFFFD.
      Flag &= ~CF_LCD20X4 & 0xffff;
      }
    }

  void setFlagFahrenheit(boolean e) {
    if (e) {
      Flag |= CF_FAHRENHEIT;
      }
    else {
      Flag &= ~CF_FAHRENHEIT & 0xffff;
      }
    }

  void setFlagAMPM(boolean e) {
    if (e) {
      Flag |= CF_AMPM;
      }
    else {
      Flag &= ~CF_AMPM & 0xffff;
      }
    }

// I/O

  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();

    hs.setString(s);
  
    // On a wrong first byte no field is touched and false is returned.
    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tConfig ReportID");
      }
    else {
      Mode = hs.get_uint8();
      Flag = hs.get_uint8();
      FanLow = hs.get_uint8();
      FanHigh = hs.get_uint8();
      LCDBLMin = hs.get_uint8();
      LCDBLMax = hs.get_uint8();
      TimeLapse = hs.get_uint8();
      ColorName = hs.get_color8();

      CloudP = hs.get_uint16();
      CloudD = hs.get_uint16();
      StormP = hs.get_uint16();
      StormD = hs.get_uint16();

      Lat = hs.get_int16();
      Lon = hs.get_int16();
  
      // The fields are already overwritten at this point, so a length mismatch returns false with
      // the new values in place.
      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tConfig length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      } 
    return Result;
    }

  public String getString() {
    HexString hs = new HexString();
  
    // Outgoing reports start with 0x02, not the 0x82 that setString expects.
    hs.set_uint8(0x02);
  
    hs.set_uint8(Mode);
    hs.set_uint8(Flag);
    hs.set_uint8(FanLow);
    hs.set_uint8(FanHigh);
    hs.set_uint8(LCDBLMin);
    hs.set_uint8(LCDBLMax);
    hs.set_uint8(TimeLapse);
    hs.set_color8(ColorName);
    hs.set_uint16(CloudP);
    hs.set_uint16(CloudD);
    hs.set_uint16(StormP);
    hs.set_uint16(StormD);
    hs.set_int16(Lat);
    hs.set_int16(Lon);
  
    return hs.getString();
    }
  
  }
