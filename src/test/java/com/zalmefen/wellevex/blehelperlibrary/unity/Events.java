/*
 * Records each McppBleCallbacks call as a short text line, plus the raw buffers of received data,
 * so tests can compare them with expected lists. Access to both lists goes through synchronized
 * methods that hand out copies, because callbacks can be recorded by another thread while a test
 * polls with await.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's McppBleCallbacks in the tests: records each callback as a line of text.
 */
public class Events implements McppBleCallbacks {
    private final List<String> lines = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();

    private synchronized void add(String line) {
        lines.add(line);
    }

    /**
     * Returns a copy, so callers can iterate while callbacks keep appending.
     */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized List<byte[]> data() {
        return new ArrayList<>(data);
    }

    public synchronized void clear() {
        lines.clear();
        data.clear();
    }

    /**
     * Works on a snapshot, so it needs no lock of its own.
     */
    public boolean has(String line) {
        return lines().contains(line);
    }

    /** Waits up to the given time for a line that another thread records. */
    public boolean await(String line, long millis) throws InterruptedException {
        // Polls every 20 ms until the line shows up or the deadline passes, then checks once more
        // so a late line still counts; millis 5000 allows about 250 polls.
        long end = System.currentTimeMillis() + millis;
        while (!has(line) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return has(line);
    }

    public void DidDiscoverPeripheralCallback(String address, String name, int rssi, String uuids) {
        // uuids is appended as given, so an empty string leaves a trailing space.
        add("discovered " + address + " " + name + " " + rssi + " " + uuids);
    }

    public void DidConnectToPeripheralCallback() { add("connected"); }

    public void DidConnectToNonMpidPeripheralCallback() { add("connected without MPID"); }

    public void DidSetMPIDSessionCallback() { add("MPID session"); }

    public void DidDisconnectFromPeripheralCallback() { add("disconnected"); }

    public void DidBLEManagerStateChangeCallback(boolean isOn) { add("bluetooth " + isOn); }

    public void DidReceiveErrorCallback(int errorType) { add("error " + errorType); }

    public void DidReceiveRssiCallback(int rssi) { add("rssi " + rssi); }

    public void DidDiscoverUnknownCharacteristicCallback(String uuid) { add("unknown " + uuid); }

    public void DidReadValueFromUnknownCharacteristicCallback(String uuid, ReadData readData) {
        add("unknown value " + uuid + " " + Arrays.toString(readData.Buffer));
    }

    /**
     * The text line and the buffer are recorded under one lock, so they stay paired.
     */
    public synchronized void DidReceiveDataCallback(ReadData readData) {
        add("data " + Arrays.toString(readData.Buffer));
        data.add(readData.Buffer);
    }

    public void OTAUpdateDidSucceedCallback() { add("ota succeeded"); }

    public void OTAUpdateProgressCallback(float otaProgress) { add("ota progress " + otaProgress); }
}
