package de.veldavio.twiled;

/**
 * Time zone: Offset in minutes from UTC, and DST.
 */
class tTimeZone {
  int Offset;
  int DST;
  }
