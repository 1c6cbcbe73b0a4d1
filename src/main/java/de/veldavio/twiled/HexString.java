/*
 * Turns report fields into hex text and back. setString loads a line and resets a read offset, and
 * each get_ call moves that offset on by two characters a byte. Each set_ call appends to a
 * separate output buffer, which getString returns. Wider values are built from bytes, high byte
 * first, and colours, date-times and time zones from those in field order, so a report's reader
 * and writer must call them in the same order.
 */
package de.veldavio.twiled;

/**
 * One line of hex text: two upper-case hex digits a byte, most significant first. A read past the
 * end of the line, or of two characters that are not hex, gives 0 and still moves the offset, so
 * the reports' length check refuses such a line.
 */
class HexString {
  private String In = "";
  private int Offset;
  private final StringBuilder Out = new StringBuilder();

  void setString(String s) {
    In = s;
    Offset = 0;
    }

  String getString() {
    return Out.toString();
    }

  int getOffset() {
    return Offset;
    }

// get

  int get_uint8() {
    int Value = 0;

    // Needs both characters of the byte; with "8" at offset 0, 0 + 2 > 1, so Value stays 0.
    if (Offset + 2 <= In.length()) {
      int h = Character.digit(In.charAt(Offset), 16);
      int l = Character.digit(In.charAt(Offset + 1), 16);
      if ((h >= 0) && (l >= 0)) {
        Value = (h << 4) | l;
        }
      }
    Offset += 2;
    return Value;
    }

  int get_int8() {
    // The byte cast sign-extends, so 0xFF reads as -1 and 0x80 as -128.
    return (byte) get_uint8();
    }

  int get_uint16() {
    // Java evaluates the left operand first, so the first byte read is the high one: "01F4" gives
    // 0x01 << 8 | 0xF4 = 500.
    return (get_uint8() << 8) | get_uint8();
    }

  int get_int16() {
    // "FFF6" gives 65526, and the short cast makes it -10.
    return (short) get_uint16();
    }

  tColor get_color8() {
    tColor c = new tColor();

    for (int i=0; i < c.Channel.length; i++) {
      c.Channel[i] = get_uint8();
      }
    return c;
    }

  tColor get_color16() {
    tColor c = new tColor();

    for (int i=0; i < c.Channel.length; i++) {
      c.Channel[i] = get_uint16();
      }
    return c;
    }

  tDateTime get_datetime() {
    tDateTime dt = new tDateTime();

    dt.Year = get_int8();
    dt.Month = get_int8();
    dt.Day = get_int8();
    dt.Hour = get_int8();
    dt.Minute = get_int8();
    dt.Second = get_int8();
    dt.Jiffy = get_int8();
    dt.DST = get_int8();
    return dt;
    }

  tTimeZone get_timezone() {
    tTimeZone tz = new tTimeZone();

    tz.Offset = get_int16();
    tz.DST = get_uint8();
    return tz;
    }

// set

  void set_uint8(int Value) {
    // Masking keeps only the low byte, so -1 writes FF and 300 writes 2C.
    Out.append(String.format("%02X", Value & 0xFF));
    }

  void set_int8(int Value) {
    set_uint8(Value);
    }

  void set_uint16(int Value) {
    // The shift keeps the sign but set_uint8 masks it, so -10 writes FF then F6.
    set_uint8(Value >> 8);
    set_uint8(Value);
    }

  void set_int16(int Value) {
    set_uint16(Value);
    }

  void set_color8(tColor c) {
    for (int i=0; i < c.Channel.length; i++) {
      set_uint8(c.Channel[i]);
      }
    }

  void set_color16(tColor c) {
    for (int i=0; i < c.Channel.length; i++) {
      set_uint16(c.Channel[i]);
      }
    }

  void set_datetime(tDateTime dt) {
    set_int8(dt.Year);
    set_int8(dt.Month);
    set_int8(dt.Day);
    set_int8(dt.Hour);
    set_int8(dt.Minute);
    set_int8(dt.Second);
    set_int8(dt.Jiffy);
    set_int8(dt.DST);
    }

  void set_timezone(tTimeZone tz) {
    set_int16(tz.Offset);
    set_uint8(tz.DST);
    }

  }
