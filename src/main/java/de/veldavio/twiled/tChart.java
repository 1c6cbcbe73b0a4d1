package de.veldavio.twiled;

import android.util.Log;

/**
 * Chart report that is only read: ReportID 0x87, then as many signed 16-bit measurements as the
 * line holds. tInfo.MEASURE_NONE marks a slot with none.
 */
class tChart {
  static final int ReportID = 0x87;

  int Measure[] = new int[0];

  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();

    hs.setString(s);

    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tChart ReportID");
      }
    else {
      Measure = new int[(s.length() - hs.getOffset()) / 4];
      for (int i=0; i < Measure.length; i++) {
        Measure[i] = hs.get_int16();
        }

      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tChart length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      }
    return Result;
    }

  }
