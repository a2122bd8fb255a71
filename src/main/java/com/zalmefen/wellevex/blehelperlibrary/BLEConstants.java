package com.zalmefen.wellevex.blehelperlibrary;

import java.util.UUID;

/**
 * Communication protocol for BLE
 */
@SuppressWarnings("SpellCheckingInspection")
public class BLEConstants {

    public static final String AUGMOTO_DEVICE_NAME = "HW AUGMOTO";

    // Characteristics and channels used for BLE Communication
    //
    // Nordic UART Characteristics
    public static final String RX_SERVICE_KEY = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Parsed once when the class loads; a malformed key string would make UUID.fromString throw
     * and fail class initialization, so keep the key and the UUID in step.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString(RX_SERVICE_KEY);

    /**
     * Device name prefix of NXP based devices.
     */
    public static final String NXP_HW_NAME = "HWi";

    // Characteristic keys, assigned at runtime
    public static String MFG_CHAR_KEY;
    /**
     * These keys are mutable and start as null; anything that reads them before they are assigned
     * at runtime gets null.
     */
    public static String SESSION_CHAR_KEY;
    public static String RX_CHAR_KEY;
    public static String TX_CHAR_KEY;

    // Predefined Client Configuration UUID, used to config NOTIFY/INDICATE, if the 'Client Configuration' Descriptor is present.
    public static final UUID UUID_CLIENT_CONFIGURATION = BluetoothHelper.sixteenBitUuid(0x2902);
    // Device Name Service and Characteristics UUIDs
    public static final String PRIMARY_BLE_SERVICE_UUID = "af0a6ec7-0001-000a-84a0-91559fc6f0de";
    public static final String PRIMARY_CHAR_UUID_DATA_KEY = "af0a6ec7-0002-000a-84a0-91559fc6f0de";
    public static final String PRIMARY_CHAR_UUID_FACTORY_KEY = "af0a6ec7-0003-000a-84a0-91559fc6f0de";
    public static final String PRIMARY_CHAR_UUID_SESSION_KEY = "af0a6ec7-0004-000a-84a0-91559fc6f0de";

    // OTAP Service and Characteristics UUIDs
    public static final String PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY = "af0a6ec7-0001-000b-84a0-91559fc6f0de";
    /**
     * The OTAP UUIDs share the data service pattern and differ only in the third group, 000b
     * instead of 000a.
     */
    public static final String PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY = "af0a6ec7-0002-000b-84a0-91559fc6f0de";
    public static final String PRIMARY_CHAR_UUID_OTAP_DATA_KEY = "af0a6ec7-0003-000b-84a0-91559fc6f0de";


    /**
     * UUID.fromString ignores case, so these uppercase values equal the UUIDs parsed from the
     * lowercase PRIMARY_* keys above.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("AF0A6EC7-0001-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_DATA_CHAR = UUID.fromString("AF0A6EC7-0002-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_FACTORY_CHAR = UUID.fromString("AF0A6EC7-0003-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_SESSION_CHAR = UUID.fromString("AF0A6EC7-0004-000A-84A0-91559FC6F0DE");

    // Setting UUID conditionally
    public static  UUID TX_CHAR_UUID;
    /**
     * Like TX_CHAR_UUID, these are non-final and stay null until assigned.
     */
    public static  UUID MFG_CHAR_UUID;
    public static  UUID RX_CHAR_UUID;
    public static  UUID SESSION_CHAR_UUID;

    public enum BLEMode {
        UART_NO_MPID,
        UART_MPID,
        HWID_NO_MPID,
        HWID_MPID
    }
    // Bluetooth Service UUID
    //NXP
    public static final UUID UUID_NXP_OTA_SERVICE = UUID.fromString("af0a6ec7-0001-000b-84a0-91559fc6f0de");
    /**
     * These equal the UUIDs parsed from PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY and
     * PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY.
     */
    public static final UUID UUID_NXP_OTAP_CONTROL = UUID.fromString("af0a6ec7-0002-000b-84a0-91559fc6f0de");

    // Predefined Client Configuration Descriptor UUID
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Predefined Battery Service UUID
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    // Predefined Battery Level Characteristic UUID
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * Standard 16-bit Bluetooth SIG values expanded onto the base UUID: 0x1801 and 0x2A05.
     */
    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");

    /**
     * Amount of time to allow for connect attempt to succeed
     */

    public static final long CONNECT_TIMEOUT = 50000;

    /**
     * How long to wait (in ms) after command to give responses
     */
    public static final long PAUSE_TIMEOUT_ACTIVE = 1000;

    /**
     * How long to wait (in ms) after no activity to try to update Bluetooth Characteristics
     */
    public static final long PAUSE_TIMEOUT_INACTIVE = 5000;



}
