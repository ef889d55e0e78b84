/*
 * Starts a Bluetooth Low Energy scan as soon as the screen is created, logs the name and address
 * of a device it finds, and then stops the scan. startScanning stores the adapter, scanner and
 * callback in fields, so that stopScanning, called from the callback or from onDestroy, can stop
 * the same scan. If there is no Bluetooth service or no LE scanner, no scan is started.
 */
package com.talvenia.gofrugalprinters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

public class BtActivity extends AppCompatActivity {
    BluetoothLeScanner scanner;
    BluetoothAdapter adapter;
    BTScanCallback btScanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.bt_activity_main);
        startScanning();
    }

    public void startScanning() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);


        if (btManager == null) {
            Log.e("startScanning", "no bluetooth, shouldn't be here");
            return;
        } else {
            adapter = btManager.getAdapter();
        }

        scanner = adapter.getBluetoothLeScanner();
        // no LE scanner while bluetooth is off
        if (scanner == null) {
            return;
        }
        // Low-latency mode scans most often, which gives the quickest first result at the highest
        // power cost.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // A single ScanFilter built with no criteria matches every advertising device, so the scan
        // is in effect unfiltered.
        List<ScanFilter> filters = Arrays.asList(new ScanFilter.Builder().build());

        btScanCallback = new BTScanCallback();
        scanner.startScan(filters, settings, btScanCallback);  // scanning start

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the scan holds this screen until a result comes; a scan stops by itself once bluetooth is off
        if (adapter != null && adapter.isEnabled()) {
            stopScanning();
        }
    }

    public void stopScanning() {

        // scanner is null when startScanning returned before getting a scanner, and then there is
        // no scan to stop.
        if (scanner != null) {
            scanner.stopScan(btScanCallback);   // scanning stop
        }
    }

    public class BTScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // The device is looked up again on the adapter by address. getName can be null for a
            // device with no name, and it then logs as "null".
            BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(result.getDevice().getAddress());
            Log.e("BTScanCallback", bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());

            // The scan is stopped right after the first result is logged.
            stopScanning();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.e("onBatchScanResults", "" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("onScanFailed", "" + errorCode);
        }
    }
}
