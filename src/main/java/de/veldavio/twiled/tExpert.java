/*
 * Holds the expert settings and converts them to and from hex report strings through HexString.
 * setString checks the ReportID byte and then reads the fields in a fixed order. getString writes
 * the same order behind a leading 0x05 byte, so both lists must change together.
 */
package de.veldavio.twiled;

import android.util.Log;

class tExpert {
  static final int ReportID = 0x85;

  static final int CHM_TEMPWATER = 0;
  static final int CHM_TEMPBOARD = 1;
  static final int CHM_VOLTAGE   = 2;
  static final int CHM_TEMPSLAVE = 3;

  static final int FMO_LED = 0;
  static final int FMO_WATER = 1;
  static final int FMO_WATERMASTER = 2;

  static final int LNG_ENGLISH = 0;
  static final int LNG_GERMAN  = 1;

  static final int JMP_IRLEARN  = 0;
  static final int JMP_CLOUD    = 1;
  static final int JMP_STORM    = 2;
  static final int JMP_COOLER   = 3;
  static final int JMP_HEATER   = 4;
  static final int JMP_LIGHTNING= 5;
  static final int JMP_TIMER    = 6;
  static final int JMP_SERVO    = 7;
  static final int JMP_PWM      = 8;

  int     FanMode;
  
  tTimeZone TimeZone = new tTimeZone();

  int     TempCoolLow;
  int     TempCoolHigh;
  int     TempHeatLow;
  int     TempHeatHigh;
  int     TempWaterLow;
  int     TempWaterHigh;
  int     ChartMode;
  int     TWIBitrate;
  int     RandomInit;

  int     FanOff;

  int     LCDBLNight;

  int     ChartScale;
  int     ChartInterval;

  int     TempOffset;
  int     PWMPrescaler;

  /**
   * Its length of eight sets how many uint16 codes both methods read and write, so resizing it
   * changes the report length.
   */
  int     IRCode[] = new int[8];

  int     BalanceSumRamp;

  int     CloudTempWater;
  int     CloudTempBoard;

  int     JMPMode;
  int     Language;
  
  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();

    hs.setString(s);

    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tExpert ReportID");
      }
    else {
      FanMode = hs.get_uint8();
      ChartMode = hs.get_uint8();
      PWMPrescaler = hs.get_uint8();
      TWIBitrate = hs.get_uint8();
      RandomInit = hs.get_uint8();
      FanOff = hs.get_uint8();

      LCDBLNight = hs.get_uint8();

      ChartScale = hs.get_uint8();

      // TempOffset and BalanceSumRamp are signed bytes, the only int8 fields in this report.
      TempOffset = hs.get_int8();
      BalanceSumRamp = hs.get_int8();

      TempWaterLow = hs.get_int16();
      TempWaterHigh = hs.get_int16();

      CloudTempWater = hs.get_int16();

      ChartInterval = hs.get_uint16();

      // TimeZone is replaced by the object get_timezone returns, whereas IRCode below is filled in
      // place.
      TimeZone = hs.get_timezone();

      for (int i=0; i < IRCode.length; i++) {
        IRCode[i] = hs.get_uint16();
        }

      // A mismatch returns false, but all fields are already overwritten.
      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tExpert length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      } 
    return Result;
    }
  
  public String getString() {
    HexString hs = new HexString();
  
    // Outgoing reports start with 0x05, while incoming ones must start with ReportID 0x85.
    hs.set_uint8(0x05);
  
    hs.set_uint8(FanMode);
    hs.set_uint8(ChartMode);
    hs.set_uint8(PWMPrescaler);
    hs.set_uint8(TWIBitrate);
    hs.set_uint8(RandomInit);
    
    hs.set_uint8(FanOff);
    
    hs.set_uint8(LCDBLNight);
    
    hs.set_uint8(ChartScale);
    
    hs.set_int8(TempOffset);
    hs.set_int8(BalanceSumRamp);
    
    hs.set_int16(TempWaterLow);
    hs.set_int16(TempWaterHigh);
    
    hs.set_int16(CloudTempWater);
    
    hs.set_uint16(ChartInterval);

    hs.set_timezone(TimeZone);

    for (int i=0; i < IRCode.length; i++) {
      hs.set_uint16(IRCode[i]);
      }

    return hs.getString();
    }
  
  }
