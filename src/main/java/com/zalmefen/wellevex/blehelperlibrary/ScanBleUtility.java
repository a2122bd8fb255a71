/*
 * Scans for BLE peripherals with the platform LE scanner, records each discovered device once per
 * scan, reports it through McppBleCallbacks, and passes connections to BleManager. setupScanFilter
 * must run before a scan because startScanning reads the filters and settings it builds.
 * scanLeDevice clears the devices found so far and starts a scan, and a Timer ends it, reporting
 * PERIPHERAL_NOT_FOUND if nothing was found and BleManager is not connected. The static bleState
 * moves through SCANNING, CONNECTING and DISCONNECTED as scans start, connections are requested
 * and scans stop. connectToScannedDevice polls the device list on another thread while scan
 * callbacks fill it.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleErrorCode;
import com.zalmefen.wellevex.blehelperlibrary.utils.BLEState;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanBleUtility {

  private static final String TAG = ScanBleUtility.class.getSimpleName();
  // A BLEState value, shared by every instance
  public static int bleState = BLEState.DISCONNECTED;

  /**
   * connect(BluetoothDevice) refuses while this is false; connectToScannedDevice clears it and no
   * method here sets it back.
   */
  public boolean autoConnect = true;
  private BluetoothAdapter mBluetoothAdapter;
  /**
   * Set by connect or connectToScannedDevice; getDeviceAddress and getDeviceName dereference it,
   * so one of those must have run first.
   */
  private BluetoothDevice mDevice;
  private McppBleCallbacks mMcppBLECallbacks;

  // Callbacks
  private BlePluginCallback mDidConnectCallback = null;
  private BlePluginCallback mDidDisconnectCallback = null;


  private BleManager mBleManager = null;

  // Scan results add to it on the main thread while connectToScannedDevice reads it on another.
  private List<BluetoothDevice> mDeviceList = new CopyOnWriteArrayList<>();
  /**
   * Maps each address found in the current scan to its device, so connect(String) can take an
   * address reported to DidDiscoverPeripheralCallback.
   */
  private Map<String, BluetoothDevice> mDeviceMap = new HashMap<>();


  // Scanning
  private Timer scanTimer = null;

  // LE scanner
  private BluetoothLeScanner mLEScanner;
  /**
   * Built by setupScanFilter and passed with filters to every startScan call.
   */
  private ScanSettings settings;
  private List<ScanFilter> filters;

  /**
   * Resets the static bleState, which also changes it for any other instance.
   */
  public ScanBleUtility(BluetoothAdapter bluetoothAdapter, BleManager bleManager) {
    mBluetoothAdapter = bluetoothAdapter;
    mBleManager = bleManager;
    bleState = BLEState.DISCONNECTED;
  }

  /**
   * Each non-empty UUID string and each non-empty name becomes its own filter, so {"", A} and
   * {"Foo"} give two filters. A malformed UUID string makes ParcelUuid.fromString throw.
   */
  public void setupScanFilter(String[] serviceUUIds, String[] names) {
    if (mBluetoothAdapter == null) {
      return;
    }
    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
    settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build();
    filters = new ArrayList<>();

    if (serviceUUIds != null) {
      for (String serviceUUId : serviceUUIds) {
        if (Objects.equals(serviceUUId, "")) {
          continue;
        }
        ScanFilter.Builder builder = new ScanFilter.Builder();
        ParcelUuid uuid = ParcelUuid.fromString(serviceUUId);
        builder.setServiceUuid(uuid);
        filters.add(builder.build());
      }
    }

    if (names != null) {
      for (String name : names) {
        if (Objects.equals(name, "")) {
          continue;
        }
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setDeviceName(name);
        filters.add(builder.build());
      }
    }
  }

  /**
   * Stops the scan before clearing mScanCallback, so stopScan gets the same callback instance that
   * startScan registered.
   */
  public void dispose() {
    stopScanning(false);
    bleState = BLEState.DISCONNECTED;
    mScanCallback = null;
    mMcppBLECallbacks = null;
  }

  public void setDidConnectToPeripheralCallback(BlePluginCallback callback) {
    mDidConnectCallback = callback;
  }

  public void setDidDisconnectFromPeripheralCallback(BlePluginCallback callback) {
    mDidDisconnectCallback = callback;
  }

  public void DeviceConnected() {
    if (mDidConnectCallback != null) {
      mDidConnectCallback.onSuccess();
    }
  }

  public void DeviceDisconnected() {
    if (mDidDisconnectCallback != null) {
      mDidDisconnectCallback.onSuccess();
    }
  }

  public String getDeviceAddress() {
    return mDevice.getAddress();
  }

  public String getDeviceName() {
    return mDevice.getName();
  }

  public BluetoothDevice getDevice() {
    return mDevice;
  }

  public void setMcppBleCallbacks(McppBleCallbacks mcppBleCallbacks) {
    this.mMcppBLECallbacks = mcppBleCallbacks;
  }

  /**
   * Takes the duration in milliseconds; does nothing while a connection is up.
   */
  private void startScanning(long duration) {
    if (bleState == BLEState.CONNECTED) {
      return;
    }

    if (mBluetoothAdapter == null) {
      return;
    }

    ILogger.d(TAG, "Started Scanning");
    if (filters.size() > 0) {
      StringBuilder scanFiltersLog = new StringBuilder();

      for (ScanFilter filter : filters) {
        if (filter.getServiceUuid() != null) {
          scanFiltersLog.append(" ").append(filter.getServiceUuid().toString());
        }
      }

      ILogger.d(TAG, "Filtering for UUID(s):" + scanFiltersLog);
    }

    // Set before the scan starts, because onScanResult only accepts results in SCANNING or
    // DISCONNECTED.
    bleState = BLEState.SCANNING;

    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
    if (mLEScanner != null) {
      mLEScanner.startScan(filters, settings, mScanCallback);
    }

    // Cancels an earlier timer so that only the latest timeout fires.
    if (scanTimer != null) {
      ILogger.i(TAG, "scanTimer was already active -- canceling");
      scanTimer.cancel();
    }

    // A duration of zero or less arms no timer, so the scan runs until stopScanning is called. The
    // TimerTask runs on the Timer's own thread.
    if (duration > 0) {
      scanTimer = new Timer();
      scanTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // scanLeDevice(true) clears mDeviceList, so only devices found by this scan suppress
          // PERIPHERAL_NOT_FOUND.
          if (!mBleManager.isConnected() && mDeviceList.isEmpty()) {
            if (mMcppBLECallbacks != null) {
              mMcppBLECallbacks.DidReceiveErrorCallback(McppBleErrorCode.PERIPHERAL_NOT_FOUND);
            }
            ILogger.e(TAG, "mBleManager is not connected and mDeviceList is empty");
          }
          ILogger.i(TAG, "Scanning timer expired");
          stopScanning(true);
        }
      }, duration);
    }
  }

  public int getBleState() {
    return bleState;
  }

  /**
   * Returns false for any address not found since the last scanLeDevice(true).
   */
  public boolean connect(String address) {
    BluetoothDevice d = mDeviceMap.get(address);
    boolean ok = false;
    if (d != null) {
      ok = connect(d);
    }
    return ok;
  }

  public boolean connect(BluetoothDevice bluetoothDevice) {
    if (!autoConnect) {
      return false;
    }
    if (mBluetoothAdapter == null || bluetoothDevice == null) {
      ILogger.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    mDevice = bluetoothDevice;
    // CONNECTING makes a later stopScanning leave the state alone and makes onScanResult ignore
    // further results.
    bleState = BLEState.CONNECTING;
    mBleManager.connect(bluetoothDevice);
    return true;
  }

  public void stopScanning(boolean timeOut) {
    if (scanTimer != null) {
      scanTimer.cancel();
      scanTimer = null;
    }

    // The scanner is only told to stop while the adapter is enabled.
    if (mLEScanner != null && mBluetoothAdapter.isEnabled()) {
      mLEScanner.stopScan(mScanCallback);
    }

    ILogger.d(TAG, "Scanning stopped");
    // Connection states survive the end of a scan; any other state becomes DISCONNECTED.
    if (bleState != BLEState.CONNECTED && bleState != BLEState.CONNECTING && bleState != BLEState.RECONNECTING) {
      bleState = BLEState.DISCONNECTED;
    } else {
      ILogger.d(TAG, "stopScanning: Already connecting or connected");
    }
  }

  /**
   * The duration is in seconds, so 10 arms a 10000 ms timer. The disable branch only stops the
   * scanner, leaving bleState and any armed timer as they are.
   */
  public void scanLeDevice(final boolean enable, long duration) {
    if (enable) {
      ILogger.d(TAG, "scanLeDevice CALLED");
      mDeviceMap.clear();
      mDeviceList.clear();
      ILogger.d(TAG, "call startScanning()");
      startScanning(duration * 1000L);
    } else {
      if (mLEScanner != null) {
        mLEScanner.stopScan(mScanCallback);
      }
    }
  }

  /**
   * Blocks the calling thread, checking the scanned list once per second and connecting to the
   * first device whose name matches exactly. With maxTries 3 it makes at most three passes, about
   * three seconds; maxTries of zero or less returns false at once.
   */
  public boolean connectToScannedDevice(String name, int maxTries) {
    // Clearing autoConnect makes connect(BluetoothDevice) refuse, so only this method starts the
    // connection.
    autoConnect = false;
    boolean isSuccess = false;
    int numTries = 0;

    while (numTries < maxTries && !isSuccess) {
      System.out.println(String.format(Locale.ENGLISH, "Searching for device %s.. Attempt: [%d/%d]",
          name, numTries + 1, maxTries));

      for (BluetoothDevice bd : mDeviceList) {
        if (bd.getName() != null && bd.getName().equals(name)) {
          mBleManager.connect(bd);
          mDevice = bd;
          isSuccess = true;
          break;
        }
      }
      // The sleep also runs after a match, so even a first-pass success takes one second.
      SystemClock.sleep(1000);
      numTries++;
    }

    if (isSuccess) {
      // Clearing the list on success stops a later call from matching a device from this scan.
      mDeviceList.clear();
    }

    return isSuccess;
  }


  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      mDeviceList.add(device);
      if (mDeviceList.size() == 1) {
        // connect to 1 device.
        String address = mDeviceList.get(0).getAddress();
        final boolean result = connect(address);
        ILogger.d(TAG, "Connect request result=" + result);
      }
    }
  };

  /**
   * Registered by startScanning and removed by stopScanning and scanLeDevice(false); every result
   * passes through addScanResult.
   */
  private ScanCallback mScanCallback = new ScanCallback() {

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      for (ScanResult result : results) {
        addScanResult(result);
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      ILogger.i(TAG, "Bluetooth LE scan failed. Error code:" + errorCode);
    }

    // Results with no device or no scan record are dropped, so such devices are never added or
    // reported.
    void addScanResult(ScanResult result) {
      ILogger.i("result", result.toString());
      BluetoothDevice device = result.getDevice();
      if (device != null) {
        ScanRecord rd = result.getScanRecord();
        if (rd == null) {
          return;
        }

        String address = device.getAddress();
        // BluetoothDevice equality compares addresses, so each address is reported once per
        // scan.
        if (!mDeviceList.contains(device)) {
          mDeviceMap.put(address, device);
          mDeviceList.add(device);
          ILogger.d(TAG, String.format("addScanResult: Device Address = %s , \t Device Name: %s", device.getAddress(), device.getName()));

          StringBuilder strBuild = new StringBuilder("");

          // Joins advertised service UUIDs with "~" and removes the trailing separator, so A and B
          // give "A~B" and none gives "".
          if (rd.getServiceUuids() != null) {
            for (ParcelUuid uid : rd.getServiceUuids()) {
              strBuild.append(uid.toString()).append("~");
            }
            if (strBuild.length() > 0) {
              strBuild.deleteCharAt(strBuild.length() - 1);
            }
          }
          // The advertised local name, or "" when the advertisement carries none.
          String localName = "";
          if (rd.getDeviceName() != null) {
            localName = rd.getDeviceName();
          }
          // Called without a null check, so setMcppBleCallbacks must be called before results
          // arrive.
          mMcppBLECallbacks.DidDiscoverPeripheralCallback(device.getAddress(), localName, result.getRssi(), strBuild.toString());
        }
      } else
        ILogger.e(TAG, "Called addScanResult() on null bleDevice!!");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      if (result.getScanRecord() == null) {
        return;
      }
      if (bleState == BLEState.SCANNING || bleState == BLEState.DISCONNECTED) {
        String address = result.getDevice().getAddress();
        BluetoothDevice bd = result.getDevice();
        ILogger.d(TAG, String.format("Found BLE Device: %s: [%s]", bd.getName(), address));
        addScanResult(result);
      }
    }
  };
}
