package com.zalmefen.wellevex.blehelperlibrary.mcpp;

/**
 * Codes run in sequence from 0 and are compared by value, so add new codes after 8 rather than
 * renumbering.
 */
public interface McppBleErrorCode {
    /**
     * The peripheral was not found
     */
    int PERIPHERAL_NOT_FOUND = 0;
    /**
     * Connecting to the peripheral failed
     */
    int FAILED_CONNECT_PERIPHERAL = 1;
    /**
     * Sending a message failed
     */
    int FAILED_SEND_MESSAGE = 2;
    /**
     * The OTA update failed
     */
    int FAILED_OTA = 3;
    /**
     * An invalid path was given
     */
    int INVALID_PATH = 4;
    /**
     * Error occurs while failed to create MPID session
     */
    int INVALID_MPID_SESSION = 5;
    /**
     * Error occurs while received invalid signature
     */
    int INVALID_SIGNATURE_RECEIVED = 6;
    /**
     * Error occurs while received invalid public key
     */
    int INVALID_PUBLIC_KEY_RECEIVED = 7;

    /**
     * Error occurs while received invalid secure OTA data
     */
    int INVALID_SECURE_OTA_DATA = 8;
}
