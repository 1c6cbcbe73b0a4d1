package de.veldavio.twiled;

/**
 * Date and time as the controller keeps it: Year from 2000, Jiffy in hundredths of a second.
 * tDateTime(true) sets every field to -1: leave it as it is.
 */
class tDateTime {
  int Year;
  int Month;
  int Day;
  int Hour;
  int Minute;
  int Second;
  int Jiffy;
  int DST;

  tDateTime() {
    }

  tDateTime(boolean keep) {
    if (keep) {
      Year = Month = Day = Hour = Minute = Second = Jiffy = DST = -1;
      }
    }

  }
