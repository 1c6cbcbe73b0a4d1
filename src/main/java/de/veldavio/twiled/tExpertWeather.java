/*
 * Holds the weather tuning values and converts them to and from hex report strings through
 * HexString. setString checks the ReportID byte and then reads three uint16, three uint8, one
 * 16-bit color and three 8-bit colors in that order. getString writes the same sequence behind a
 * leading 0x06 byte.
 */
package de.veldavio.twiled;

import android.util.Log;

class tExpertWeather {
  static final int ReportID = 0x86;

  int         CloudStep;
  int         StormStep;
  int         LightningP;

  int         CloudAlpha;
  int         StormAlpha;
  int         BalanceSum;
  tColor      MoonColor16 = new tColor();
  tColor      Balance = new tColor();

  tColor      LightningMask = new tColor();
  tColor      WeatherDelay = new tColor();

  public boolean setString(String s) {
    boolean Result = false;
    HexString hs = new HexString();
  
    hs.setString(s);
  
    if (hs.get_uint8() != ReportID) {
      Log.d("BlueTWILED 1x5", "tExpertWeather ReportID");
      }
    else {
      CloudStep = hs.get_uint16();
      StormStep = hs.get_uint16();
      LightningP = hs.get_uint16();
      CloudAlpha = hs.get_uint8();
      StormAlpha = hs.get_uint8();
      BalanceSum = hs.get_uint8();
      MoonColor16 = hs.get_color16();
      Balance = hs.get_color8();
      LightningMask = hs.get_color8();
      // Each tColor field is replaced by the object the reader returns rather than filled in
      // place.
      WeatherDelay = hs.get_color8();
  
      // The fields stay overwritten even when this check fails and false is returned.
      if (s.length() != hs.getOffset()) {
        Log.d("BlueTWILED 1x5", "tExpertWeather length: " + Integer.toString(s.length()));
        }
      else {
        Result = true;
        }
      } 
    return Result;
    }
  
  public String getString() {
    HexString hs = new HexString();
  
    hs.set_uint8(0x06);
    
    hs.set_uint16(CloudStep);
    hs.set_uint16(StormStep);
    hs.set_uint16(LightningP);
    hs.set_uint8(CloudAlpha);
    hs.set_uint8(StormAlpha);
    hs.set_uint8(BalanceSum);
    hs.set_color16(MoonColor16);
    hs.set_color8(Balance);
  
    hs.set_color8(LightningMask);
    hs.set_color8(WeatherDelay);
    
    return hs.getString();
    }
  
  }
