/*
 * Parses the device report: after the ReportID byte it reads Device and Minor as single bytes and
 * succeeds only when the whole string is consumed.
 */
package de.veldavio.twiled;

import android.util.Log;

class tDevice {
  static final int ReportID = 0x80;

  int Device;
  int Minor;
  
  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();

    hs.setString(s);
  
    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tDevice ReportID");
      }
    else {
      Device = hs.get_uint8();
      Minor = hs.get_uint8();
  
      // The fields stay overwritten on a false return.
      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tDevice length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      } 
    return Result;
    }
  
  }
