package de.veldavio.twiled;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.veldavio.bluetwiled1x5";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bluetwiled1x5";
    public static final int VERSION_CODE = 180117;
    public static final String VERSION_NAME = "BlueTWILED 1x5";
    public static final int MAX_LCDFAN = 255;
    public static final int MAX_COLOR = 100;
    public static final int COUNT_CHANNELS = 12;
    public static final int MINOR = 5;
    public static final String BT_NAME = "BlueTWILED";
    public static final int DEVICE_BOOTLOADER = 0;
    public static final int DEVICE_TWILED = 1;
    public static final Boolean Slave = true;
    public static final Boolean Reef = false;
    public static final Boolean LCD = true;
    public static final Boolean Servo = false;
    public static final Boolean PWMPrescaler = true;
    public static final Boolean Fan = true;
    public static final Boolean Voltage = true;
    public static final Boolean Language = false;
    public static final Boolean JMPMode = false;
    public static final Boolean Chart = true;
    public static final Boolean TempBoard = false;
}
