/*
 * Shared setup and reading helpers for the Robolectric tests. grantEverything and
 * bondPrinterAndPhone bring the shadow permissions, location, bonded devices and the app's static
 * printer state to a known start before a test launches anything. prefs is the settings file that
 * tests write printer details into. readPrinted and idleUntil poll with a deadline and run the
 * main looper between polls, so main-thread steps of a print can advance while bytes arrive on the
 * printer's shadow socket from another thread.
 */
package com.talvenia.gofrugalprinters;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** Bonded devices, the printer socket and the app's stored settings, shared by the tests. */
final class PrinterTestSupport {
    /**
     * PRINTER is the address tests store as MAC_ADDRESS and the device printerSocket is made for;
     * PHONE is a second bonded device of phone class, so device lists hold two entries.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    static final String PHONE = "66:77:88:99:AA:BB";

    private PrinterTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Private preferences named "PRINTER_FILE"; tests write and read keys such as
        // PRINTER_NAME, MAC_ADDRESS, PRINTER_STATUS and PRINT_INCH here.
        return app().getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE);
    }

    /** Everything the main screen's gate asks for: permissions granted and location on. */
    static void grantEverything() {
        // Both location permissions, both media-read permissions and both Bluetooth permissions
        // are granted; a test then denies a single one to reach one branch of a gate.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on only with the global switch and the GPS provider both enabled, so
        // both are set.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The printer (an imaging device) and a phone, both bonded; the app's static printer state starts anew. */
    static Set<BluetoothDevice> bondPrinterAndPhone() {
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device(PRINTER, "Receipt Printer", BluetoothClass.Device.Major.IMAGING));
        bonded.add(device(PHONE, "Phone", BluetoothClass.Device.Major.PHONE));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The same set object is returned, so a test can empty the bonded list and later restore
        // it, or add a device and set it again.
        shadowOf(adapter).setBondedDevices(bonded);
        // The app's BluetoothSocket keeps its adapter, device, socket and streams in static
        // fields, which can still hold an earlier test's values; the adapter is set and the other
        // four cleared so each test opens its own connection.
        ReflectionHelpers.setStaticField(BluetoothSocket.class, "mBluetoothAdapter", adapter);
        for (String field : new String[]{"btDevice", "socket", "outputStream", "inputStream"}) {
            ReflectionHelpers.setStaticField(BluetoothSocket.class, field, null);
        }
        // Moves the recorded last click a minute before now, so a click in this test is not
        // measured against one made in an earlier test.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", SystemClock.elapsedRealtime() - 60_000);
        return bonded;
    }

    static BluetoothDevice device(String address, String name, int majorClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor; it is built by reflection from the major class
        // int, so code that checks the class sees an imaging or phone device.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, majorClass)));
        return device;
    }

    /** The printer's socket: the one that the app connects to. */
    static android.bluetooth.BluetoothSocket printerSocket() throws IOException {
        // Tests rely on repeated calls giving back the same shadow socket until
        // ShadowBluetoothDevice.reset, so this is the socket the app's connection writes to.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(com.talvenia.gofrugalprinters.activity.ApplicationConstants.PRINTER_UUID);
    }

    static byte[] readPrinted() throws Exception {
        return readPrinted(printerSocket());
    }

    /** Reads what reaches that socket until the closing ESC 3 30, running the main looper meanwhile. */
    static byte[] readPrinted(android.bluetooth.BluetoothSocket socket) throws Exception {
        // The sink is the read end of everything the app writes to the socket's output stream.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // A 20-second limit; past it the test fails and reports how many bytes arrived.
        long deadline = System.currentTimeMillis() + 20_000;
        // The whole buffer's tail is checked on each pass, so the loop stops as soon as the last
        // three bytes are ESC 3 30.
        while (!endsWithLineSpace30(printed.toByteArray())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the print did not end; printed " + printed.size() + " bytes");
            }
            if (sink.available() > 0) {
                byte[] buffer = new byte[sink.available()];
                // Writes only the count that read returns, in case it yields fewer bytes than
                // available reported.
                printed.write(buffer, 0, sink.read(buffer));
            } else {
                // With nothing waiting, runs queued main-thread tasks and sleeps 5 ms so the print
                // thread can write more.
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
        }
        return printed.toByteArray();
    }

    /** The text of the app's latest styled toast. */
    static String latestToast() {
        // The styled toast uses a custom view, so its text comes from toast_text; with no toast
        // shown, getLatestToast gives null and this throws.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        return text.getText().toString();
    }

    /** The shown popup or dialog fragment with that tag, after the main looper ran. */
    static View dialogView(FragmentActivity activity, String tag) {
        // Idling first commits a pending show transaction; without it the lookup finds nothing and
        // getView throws on the null fragment.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView();
    }

    private static boolean endsWithLineSpace30(byte[] bytes) {
        int n = bytes.length;
        // ESC 3 n is the bytes 0x1B 0x33 n; with n = 30, a buffer ending 1B 33 1E matches, and
        // fewer than three bytes never does.
        return n >= 3 && bytes[n - 3] == 0x1B && bytes[n - 2] == 0x33 && bytes[n - 1] == 30;
    }

    /** Runs the main looper until the condition holds, while work goes on off the main thread. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each idle, so one that already holds returns at once;
        // past 10 seconds the test fails.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }
}
