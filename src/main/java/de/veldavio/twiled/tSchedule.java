/*
 * Holds one schedule line and converts it to and from hex report strings through HexString.
 * setString checks the ReportID byte and then reads the line, hour, minute, Alt, color and switch
 * byte in order. getString writes them behind a leading 0x03 byte. Switch bits 5 to 7 are set and
 * queried through the helper methods.
 */
package de.veldavio.twiled;

import android.util.Log;

class tSchedule {
  static final int ReportID = 0x83;

  int Line;
  
  int Hour;
  int Minute;
  
  int Alt;

  tColor Color16 = new tColor();

  int Switch;

// SW

  private static final int SW_LCDBL = 1 << 5;
  private static final int SW_CLOUD = 1 << 6;
  private static final int SW_STORM = 1 << 7;

  int Timer;

  boolean isSwitchLCDBL()
    {
    return (Switch & SW_LCDBL) != 0;
    }

  boolean isSwitchCloud()
    {
    return (Switch & SW_CLOUD) != 0;
    }

  boolean isSwitchStorm()
    {
    return (Switch & SW_STORM) != 0;
    }

  void setSwitchLCDBL(boolean e) {
    if (e) {
      Switch |= SW_LCDBL;
      }
    else {
      // The 0xffff mask keeps Switch within 16 bits after the bit is cleared.
      Switch &= ~SW_LCDBL & 0xffff;
      }
    }

  void setSwitchCloud(boolean e) {
    if (e) {
      Switch |= SW_CLOUD;
      }
    else {
      Switch &= ~SW_CLOUD & 0xffff;
      }
    }

  void setSwitchStorm(boolean e) {
    if (e) {
      Switch |= SW_STORM;
      }
    else {
      Switch &= ~SW_STORM & 0xffff;
      }
    }

// I/O

  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();
  
    hs.setString(s);
  
    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tSchedule ReportID");
      }
    else {
      Line = hs.get_int8();
      Hour = hs.get_int8();
      Minute = hs.get_int8();
      Alt = hs.get_int16();
      // Color16 is read and written in the 8-bit color form in both methods.
      Color16 = hs.get_color8();
      Switch = hs.get_uint8();
  
      // On a mismatch the fields are already overwritten, but false is returned.
      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tSchedule length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      } 
    return Result;
    }
  
  public String getString() {
    HexString hs = new HexString();
  
    hs.set_uint8(0x03);
    
    hs.set_int8(Line);
    hs.set_int8(Hour);
    hs.set_int8(Minute);
    hs.set_int16(Alt);
    hs.set_color8(Color16);
    hs.set_uint8(Switch);
    return hs.getString();
    }
  
  }
