package de.veldavio.twiled;

/**
 * Command report that is only written: 0x04, then the command as one byte.
 */
class tCommand {

  static String getString(int c) {
    HexString hs = new HexString();

    hs.set_uint8(0x04);
    hs.set_uint8(c);
    return hs.getString();
    }

  }
