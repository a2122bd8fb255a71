/*
 * Integer constants naming three device kinds, numbered 0 to 2.
 */
package com.zalmefen.wellevex.blehelperlibrary.mcpp;

public interface DeviceType {
    int NRF = 0;
    int NXP = 1;
    int MAGICBULLET = 2;
}
