/*
 * Shows two lists: the bonded Bluetooth devices, rebuilt from the adapter as PrinterDetails rows,
 * and unbonded devices that discovery reports, where a tap starts bonding. Each start first checks
 * location, storage and Bluetooth access, and opens a permission screen instead of listing when
 * any of them is missing. Tapping a paired row either opens the edit screen for the stored printer
 * or shows a popup. updateConfiguredPrinterData, a popup listener method, probes the remembered
 * device with an RFCOMM connect on a worker thread. The popup's success handler stores the
 * printer's name, address and "Connected" in the PRINTER_FILE preferences. selectedDevice carries
 * the tapped device from the tap to that probe and to the success handler.
 */
package com.talvenia.gofrugalprinters;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenia.gofrugalprinters.activity.ApplicationConstants;
import com.talvenia.gofrugalprinters.activity.EditPrinterActivity;
import com.talvenia.gofrugalprinters.activity.SamplePrintActivity;
import com.talvenia.gofrugalprinters.activity.SettingsActivity;
import com.talvenia.gofrugalprinters.printer.AppPermissionActivity;
import com.talvenia.gofrugalprinters.printer.DeviceLocationPermissionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the paired Bluetooth devices, from which one is set up as the receipt printer.
 */
public class BluetoothActivity extends AppCompatActivity implements CustomPopupFragment.OnFragmentInteractionListener {

    /**
     * Backs the paired list's RecyclerAdapter; listPairedDevices clears and refills this same
     * instance, so the adapter keeps seeing it.
     */
    private final List<PrinterDetails> printerDetailsList = new ArrayList<>();
    /**
     * Unbonded devices found by discovery, backing nearbyAdapter; discoveryReceiver adds and
     * removes entries in place and then notifies the adapter.
     */
    private final List<BluetoothDevice> nearbyDevices = new ArrayList<>();
    private RecyclerAdapter recyclerAdapter;
    private BluetoothAdapter nearbyAdapter;
    /**
     * The platform adapter is named in full because this package's own BluetoothAdapter class,
     * used for the nearby list, takes the short name.
     */
    private android.bluetooth.BluetoothAdapter bluetoothAdapter;
    /**
     * The device tapped in the paired list, read later by updateConfiguredPrinterData and by the
     * popup's success handler; it is null when the tapped address is not among the bonded devices.
     */
    private BluetoothDevice selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_bluetooth);
        AppContext.INSTANCE.instance(getApplicationContext()).updateActivityContext(this);
        bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        RecyclerView pairedList = findViewById(R.id.paired_devices_list);
        pairedList.setLayoutManager(new LinearLayoutManager(this));
        recyclerAdapter = new RecyclerAdapter(printerDetailsList, this);
        pairedList.setAdapter(recyclerAdapter);
        RecyclerView nearbyList = findViewById(R.id.nearby_devices_list);
        nearbyList.setLayoutManager(new LinearLayoutManager(this));
        nearbyAdapter = new BluetoothAdapter(this, nearbyDevices);
        // A tap on a nearby row only starts bonding; the outcome arrives as
        // ACTION_BOND_STATE_CHANGED through discoveryReceiver.
        nearbyAdapter.setOnItemClickListener((view, position) -> pairDevice(nearbyDevices.get(position)));
        nearbyList.setAdapter(nearbyAdapter);
        findViewById(R.id.settings_button).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.sample_print_button).setOnClickListener(v -> {
            // The copy runs synchronously before SamplePrintActivity starts, so the file is in
            // place when that screen opens unless the copy failed.
            writeSampleImage();
            startActivity(new Intent(this, SamplePrintActivity.class));
        });
        // Both actions go to one receiver registered from onCreate to onDestroy; the receiver
        // field is already set here because field initializers run before onCreate.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When a permission or location screen was started, listing and discovery wait for the
        // next onStart, which runs when the user returns.
        if (requestRuntimePermission()) {
            return;
        }
        listPairedDevices();
        bluetoothAdapter.startDiscovery();
    }

    /* The main screen's gate, by the rules of SettingsActivity.requestRuntimePermission */
    private boolean requestRuntimePermission() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location must be on through GPS or the network provider; with both off, only the
        // location screen is shown and nothing else is checked.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            startActivity(new Intent(this, DeviceLocationPermissionActivity.class));
            return true;
        }
        // From Android 13 (API 33), image reads are granted through READ_MEDIA_IMAGES in place of
        // READ_EXTERNAL_STORAGE.
        String storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // From Android 12 (API 31), both Bluetooth runtime permissions are required; before that,
        // only an enabled adapter is checked.
        boolean bluetoothPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? isGranted(Manifest.permission.BLUETOOTH_CONNECT) && isGranted(Manifest.permission.BLUETOOTH_SCAN)
                : bluetoothAdapter.isEnabled();
        if (!isGranted(storagePermission) || !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || !isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || !bluetoothPermission) {
            startActivity(new Intent(this, AppPermissionActivity.class));
            return true;
        }
        return false;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /* Nearby devices that discovery finds, and the paired list read again once one is bonded */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry the device in EXTRA_DEVICE; an intent without it is ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // BluetoothDevice equality compares addresses, so a device that discovery reports
                // again is listed once; bonded devices belong to the paired list instead.
                if (!nearbyDevices.contains(device) && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    nearbyDevices.add(device);
                    nearbyAdapter.notifyDataSetChanged();
                }
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                nearbyDevices.remove(device);
                nearbyAdapter.notifyDataSetChanged();
                listPairedDevices();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(discoveryReceiver);
        // Stops the discovery that onStart began, since discovery belongs to the adapter and not
        // to this activity.
        bluetoothAdapter.cancelDiscovery();
    }

    /* SamplePrintActivity prints this file: the sample receipt that the app ships */
    private void writeSampleImage() {
        // The file is copied once into the app's external files dir; an existing file is kept, so
        // a changed resource does not replace it.
        File sample = new File(getExternalFilesDir(null), "sample.jpeg");
        if (sample.exists()) {
            return;
        }
        try (InputStream in = getResources().openRawResource(R.drawable.sample_receipt);
             OutputStream out = new FileOutputStream(sample)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the n bytes just read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void listPairedDevices() {
        // The list is rebuilt from the adapter's current bonded set each time, so unpaired devices
        // drop out and new bonds appear.
        printerDetailsList.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            PrinterDetails printerDetails = new PrinterDetails();
            printerDetails.name = deviceName(device);
            // The ipAddress field holds the Bluetooth MAC address, which is the text
            // recyclerItemClickListener matches on a row.
            printerDetails.ipAddress = device.getAddress();
            printerDetails.printTypeBlueTooth = true;
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                // For example, class IMAGING maps to "IMAGING" and counts as a printer, while
                // PHONE does not; with no BluetoothClass, isPrinterDevice keeps its initial value.
                String deviceClass = getBTMajorDeviceClass(bluetoothClass.getMajorDeviceClass());
                printerDetails.isPrinterDevice = deviceClass.equals("IMAGING") || deviceClass.equals("PERIPHERAL");
            }
            printerDetailsList.add(printerDetails);
        }
        recyclerAdapter.notifyDataSetChanged();
    }

    /* The device's name, or its address when it has none */
    static String deviceName(BluetoothDevice device) {
        return TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName();
    }

    /**
     * Maps a BluetoothClass major class constant to its name; any value outside the eleven listed
     * gives "unknown", which listPairedDevices treats as not a printer.
     */
    public static String getBTMajorDeviceClass(int major) {
        switch (major) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "AUDIO_VIDEO";
            case BluetoothClass.Device.Major.COMPUTER:
                return "COMPUTER";
            case BluetoothClass.Device.Major.HEALTH:
                return "HEALTH";
            case BluetoothClass.Device.Major.IMAGING:
                return "IMAGING";
            case BluetoothClass.Device.Major.MISC:
                return "MISC";
            case BluetoothClass.Device.Major.NETWORKING:
                return "NETWORKING";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "PERIPHERAL";
            case BluetoothClass.Device.Major.PHONE:
                return "PHONE";
            case BluetoothClass.Device.Major.TOY:
                return "TOY";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "UNCATEGORIZED";
            case BluetoothClass.Device.Major.WEARABLE:
                return "WEARABLE";
            default:
                return "unknown";
        }
    }

    /**
     * Handles a tap on a paired row, which is identified by the address text in its ip_address
     * view rather than by position.
     */
    public void recyclerItemClickListener(View view) {
        String address = ((TextView) view.findViewById(R.id.ip_address)).getText().toString();
        // The stored printer's row goes to the edit screen, matched ignoring case; with nothing
        // stored, the default "EMPTY_STRING" is compared, which an address text does not equal.
        if (address.equalsIgnoreCase(getPreference("MAC_ADDRESS"))) {
            startActivity(new Intent(this, EditPrinterActivity.class));
            return;
        }
        // The device is looked up among the bonded devices again, so one unpaired since listing
        // gives null, and the later probe then fails with "Device not found!".
        selectedDevice = getBluetoothDeviceForMacAddressFromPairedDevices(address);
        Bundle bundle = new Bundle();
        bundle.putString(CustomPopupFragment.POPUP_HEADER, getString(R.string.select_printer_inch));
        bundle.putString(CustomPopupFragment.POPUP_DESCRIPTION, "");
        bundle.putString(CustomPopupFragment.POPUP_POSITIVE_TEXT, "Ok");
        bundle.putString(CustomPopupFragment.POSITIVE_TEXT_COLOR, "non_red");
        bundle.putBoolean(CustomPopupFragment.IS_LIST_TYPE, true);
        bundle.putBoolean(CustomPopupFragment.SHOULD_DEFAULT_SELECT_LIST, true);
        // The success handler stores the printer under PRINTER_NAME, MAC_ADDRESS and
        // PRINTER_STATUS, then rebuilds the list; it reads selectedDevice when it runs, not when
        // the popup opened.
        CustomPopupFragment.showDialog(getSupportFragmentManager(), bundle, new CompletionHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
                setPreference("PRINTER_NAME", deviceName(selectedDevice));
                setPreference("MAC_ADDRESS", selectedDevice.getAddress());
                setPreference("PRINTER_STATUS", "Connected");
                new CustomToast(BluetoothActivity.this).successToast(getString(R.string.printer_connected_successfully));
                listPairedDevices();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Cancel, or a failed connection that updateConfiguredPrinterData has reported
            }
        }, "PopupFragment");
    }

    /**
     * Linear search over the bonded set, ignoring case; returns null when no bonded device has
     * that address.
     */
    public BluetoothDevice getBluetoothDeviceForMacAddressFromPairedDevices(String macAddress) {
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(macAddress)) {
                return device;
            }
        }
        return null;
    }

    public void pairDevice(BluetoothDevice device) {
        // createBond only starts bonding; discoveryReceiver reacts once the state becomes
        // BOND_BONDED.
        device.createBond();
    }

    /* Opens an RFCOMM socket to the device and closes it again; the result comes on the main thread */
    public void checkIsBlueToothDeviceConnecting(BluetoothDevice device, CompletionHandler<Boolean> handler) {
        // A Handler on the main looper can be made from any thread and delivers both outcomes on
        // the main thread, where toasts and fragments may be touched.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                if (device == null) {
                    // A null device takes the same failure path as a failed connect.
                    throw new IOException("Device not found!");
                }
                android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ApplicationConstants.PRINTER_UUID);
                // connect blocks until the link is up or throws IOException, hence the worker
                // thread; the socket is closed at once because only reachability is tested.
                socket.connect();
                socket.close();
                mainHandler.post(() -> handler.onSuccess(true));
            } catch (IOException e) {
                mainHandler.post(() -> handler.onFailure(e));
            }
        }).start();
    }

    @Override
    public void updateCheckedPrinter() {
        listPairedDevices();
    }

    @Override
    public void updateConfiguredPrinterData(CompletionHandler<Boolean> completionHandler) {
        // Probes selectedDevice, the device of the latest tap, and passes the outcome to the
        // popup's handler.
        connect(selectedDevice, completionHandler);
    }

    @Override
    public void connectCurrentPrinter() {

    }

    @Override
    public void disconnectCurrentPrinter() {

    }

    /**
     * Shows a progress dialog tagged "ProgressFragment", which dismissProgressFragment finds by
     * the same tag; both outcomes dismiss it before the caller's handler runs, and a failure shows
     * the error toast first.
     */
    private void connect(BluetoothDevice device, CompletionHandler<Boolean> completionHandler) {
        Bundle progressBundle = new Bundle();
        progressBundle.putString("header", "");
        progressBundle.putString("message", getString(R.string.connecting_printer));
        CustomProgressFragment.showDialog(getSupportFragmentManager(), "ProgressFragment", progressBundle);
        checkIsBlueToothDeviceConnecting(device, new CompletionHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
                dismissProgressFragment();
                if (completionHandler != null) {
                    completionHandler.onSuccess(connected);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                dismissProgressFragment();
                new CustomToast(BluetoothActivity.this).errorToast(getString(R.string.unable_to_connect_printer));
                if (completionHandler != null) {
                    completionHandler.onFailure(throwable);
                }
            }
        });
    }

    private void dismissProgressFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ProgressFragment");
        // dismissAllowingStateLoss avoids the exception a plain dismiss raises after the
        // activity's state is saved, such as when the probe finishes while the screen is in the
        // background.
        if (fragment instanceof CustomProgressFragment) {
            ((CustomProgressFragment) fragment).dismissAllowingStateLoss();
        }
    }

    private String getPreference(String key) {
        // Reads the private PRINTER_FILE preferences, with the literal "EMPTY_STRING" returned for
        // a missing key.
        return getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE).getString(key, "EMPTY_STRING");
    }

    private void setPreference(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        editor.apply();
    }
}
