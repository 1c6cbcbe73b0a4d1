package de.veldavio.twiled;

import java.util.Arrays;

/**
 * One value for each channel. tColor(true) sets every channel to -1: leave it as it is.
 */
class tColor {
  int Channel[] = new int[BuildConfig.COUNT_CHANNELS];

  tColor() {
    }

  tColor(boolean keep) {
    if (keep) {
      Arrays.fill(Channel, -1);
      }
    }

  }
