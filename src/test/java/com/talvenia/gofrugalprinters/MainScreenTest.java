/*
 * Robolectric tests of the main screen's lists. Each test first calls
 * PrinterTestSupport.grantEverything and bondPrinterAndPhone. launch starts whatever activity the
 * manifest names as launcher, and row finds a paired-list row by its address text. One test checks
 * the names and icons of the paired rows; the other binds a nearby row holder repeatedly to check
 * that it keeps no leftover printer styling.
 */
package com.talvenia.gofrugalprinters;

import static com.talvenia.gofrugalprinters.PrinterTestSupport.PHONE;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.PRINTER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        PrinterTestSupport.grantEverything();
        PrinterTestSupport.bondPrinterAndPhone();
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    static Activity launch() throws ClassNotFoundException {
        // The intent comes from the package manager, so the test exercises whichever activity the
        // manifest launches.
        Intent intent = PrinterTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(PrinterTestSupport.app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume and makes it visible, so
        // onStart's listing runs.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs work still queued on the main looper, such as adapter updates, before any row is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(Activity activity, String address) {
        RecyclerView list = activity.findViewById(R.id.paired_devices_list);
        // Only rows attached to the RecyclerView are searched, so the wanted row must be laid out;
        // a missing one fails with AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.ip_address)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    @Test
    public void listsPairedDevicesWithThePrinterIcon() throws Exception {
        Activity activity = launch();

        View printer = row(activity, PRINTER);
        View phone = row(activity, PHONE);
        assertEquals("Receipt Printer", ((TextView) printer.findViewById(R.id.tv_bluetooth_device_name)).getText().toString());
        assertEquals("Phone", ((TextView) phone.findViewById(R.id.tv_bluetooth_device_name)).getText().toString());
        // The printer row is expected with ic_printer_icon and the phone row with ic_bluetooth,
        // compared by the drawable's source resource id.
        assertEquals(R.drawable.ic_printer_icon, shadowOf(((ImageView) printer.findViewById(R.id.printerType)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bluetooth, shadowOf(((ImageView) phone.findViewById(R.id.printerType)).getDrawable()).getCreatedFromResId());
    }

    /** The row shows its name as a fresh row does, with the Bluetooth icon. */
    private static void assertPlainRow(TextView fresh, TextView name, ImageView icon) {
        // Margin, gravity, padding and text size are compared with those of a holder that was
        // never bound, so any styling left by a printer bind shows up.
        LinearLayout.LayoutParams freshParams = (LinearLayout.LayoutParams) fresh.getLayoutParams();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) name.getLayoutParams();
        assertEquals(freshParams.getMarginStart(), params.getMarginStart());
        assertEquals(freshParams.gravity, params.gravity);
        assertEquals(fresh.getPaddingRight(), name.getPaddingRight());
        assertEquals(fresh.getTextSize(), name.getTextSize(), 0);
        assertEquals(R.drawable.ic_bluetooth, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNearbyRowRecycledFromAPrinterShowsTheNextDeviceAsAPlainRow() throws Exception {
        BluetoothActivity activity = (BluetoothActivity) launch();
        RecyclerView list = activity.findViewById(R.id.paired_devices_list);

        // nearby devices after a printer: a phone, and one that tells no device class
        BluetoothDevice unknown = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:CC");
        BluetoothAdapter nearby = new BluetoothAdapter(activity, Arrays.asList(
                PrinterTestSupport.device(PRINTER, "Receipt Printer", BluetoothClass.Device.Major.IMAGING),
                PrinterTestSupport.device(PHONE, "Phone", BluetoothClass.Device.Major.PHONE), unknown));
        // fresh is only created and never bound; row is the holder under test.
        BluetoothAdapter.MyViewHolder fresh = nearby.onCreateViewHolder(list, 0);
        BluetoothAdapter.MyViewHolder row = nearby.onCreateViewHolder(list, 0);
        for (int position : new int[]{1, 2}) {
            // Each pass binds the printer at position 0 first, then position 1 (the phone) or 2
            // (the device with no class), as happens to a recycled holder.
            nearby.onBindViewHolder(row, 0);
            nearby.onBindViewHolder(row, position);
            assertPlainRow(fresh.tvName, row.tvName, row.itemIcon);
        }
    }
}
