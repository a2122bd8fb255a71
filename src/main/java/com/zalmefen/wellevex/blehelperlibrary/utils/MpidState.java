package com.zalmefen.wellevex.blehelperlibrary.utils;

/**
 * Validity states of an mPid.
 */

public interface MpidState {

    int INVALID = 0;
    int VALID = 1;
    int UNKNOWN = 2;
}
