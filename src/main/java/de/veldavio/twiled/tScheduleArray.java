package de.veldavio.twiled;

import java.util.ArrayList;

/**
 * The schedule lines read from the controller, in the order read.
 */
class tScheduleArray {
  ArrayList<tSchedule> scheduleArray = new ArrayList<tSchedule>();

  void clear() {
    scheduleArray.clear();
    }

  public boolean setString(String s) {
    tSchedule schedule = new tSchedule();
    boolean Result = schedule.setString(s);

    if (Result) {
      scheduleArray.add(schedule);
      }
    return Result;
    }

  }
