/*
 * Robolectric tests of setting up a printer from the main screen and changing it on the edit
 * screen. Each test starts with permissions granted and a printer and a phone bonded, then taps
 * rows and popup buttons and checks the stored preferences, shown texts and toasts. The connect
 * probe runs on a worker thread and posts back, so tests that connect poll with idleUntil until a
 * status or toast appears.
 */
package com.talvenia.gofrugalprinters;

import static com.talvenia.gofrugalprinters.PrinterTestSupport.PHONE;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.PRINTER;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.dialogView;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.latestToast;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenia.gofrugalprinters.activity.EditPrinterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetupTest {

    /**
     * The bonded set from setUp; the pairing test adds the new device to it and hands it back to
     * the shadow adapter.
     */
    private Set<BluetoothDevice> bonded;

    @Before
    public void setUp() {
        PrinterTestSupport.grantEverything();
        bonded = PrinterTestSupport.bondPrinterAndPhone();
    }

    /**
     * Taps the printer row, picks the given inch radio in the popup and confirms; it returns
     * without waiting for the connect.
     */
    private FragmentActivity pickInch(int radio) throws Exception {
        FragmentActivity activity = (FragmentActivity) MainScreenTest.launch();
        MainScreenTest.row(activity, PRINTER).performClick();
        View popup = dialogView(activity, "PopupFragment");
        popup.findViewById(radio).performClick();
        popup.findViewById(R.id.popup_positive_button).performClick();
        return activity;
    }

    @Test
    public void setsUpTheTappedDeviceAsTwoInchPrinter() throws Exception {
        pickInch(R.id.radio_two);
        // Waits on PRINTER_STATUS because the popup's success handler writes it only after the
        // background probe has posted back.
        PrinterTestSupport.idleUntil(() -> "Connected".equals(prefs().getString("PRINTER_STATUS", null)));

        assertEquals("Receipt Printer", prefs().getString("PRINTER_NAME", null));
        assertEquals(PRINTER, prefs().getString("MAC_ADDRESS", null));
        // radio_two is expected to be stored as "Two" under PRINT_INCH.
        assertEquals("Two", prefs().getString("PRINT_INCH", null));
        assertEquals("Printer connected successfully", latestToast());
    }

    @Test
    public void aPrinterThatDoesNotConnectEndsInTheErrorToast() throws Exception {
        PrinterTestSupport.printerSocket().close(); // a closed shadow socket does not connect
        pickInch(R.id.radio_one);
        // Polls until any toast exists, then expects it to be the error toast.
        PrinterTestSupport.idleUntil(() -> safeLatestToast() != null);

        assertEquals("Unable to connect to the printer", latestToast());
        // A failed probe must leave no printer stored, so the status and address keys are absent.
        assertFalse(prefs().contains("PRINTER_STATUS"));
        assertFalse(prefs().contains("MAC_ADDRESS"));
    }

    private static String safeLatestToast() {
        // latestToast is called only once ShadowToast holds a toast, so polling gets null until
        // then.
        return org.robolectric.shadows.ShadowToast.getLatestToast() == null ? null : latestToast();
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        FragmentActivity activity = (FragmentActivity) MainScreenTest.launch();
        MainScreenTest.row(activity, PHONE).performClick();
        dialogView(activity, "PopupFragment").findViewById(R.id.popup_negative_button).performClick();
        // Runs pending main-thread work so the popup's removal is done before the fragment lookup.
        ShadowLooper.idleMainLooper();

        // Cancelling on the phone row must store nothing at all and leave no popup.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("PopupFragment"));
    }

    @Test
    public void pairsANearbyDeviceFoundByDiscovery() throws Exception {
        FragmentActivity activity = (FragmentActivity) MainScreenTest.launch();
        // onStart began discovery, so the launch alone is expected to leave the adapter
        // discovering.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice nearby = PrinterTestSupport.device("AA:BB:CC:DD:EE:FF", "Nearby Printer", BluetoothClass.Device.Major.IMAGING);
        // The shadow is told that createBond succeeds, so the later tap on the nearby row leaves
        // the device bonded.
        shadowOf(nearby).setCreatedBond(true);
        // ACTION_FOUND with a device that is not yet bonded puts it in the nearby list.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
        ShadowLooper.idleMainLooper();

        RecyclerView nearbyList = activity.findViewById(R.id.nearby_devices_list);
        nearbyList.getChildAt(0).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, nearby.getBondState());

        // The bonded set is updated before the bond broadcast because the receiver's relisting
        // reads getBondedDevices.
        bonded.add(nearby);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
        ShadowLooper.idleMainLooper();
        assertEquals("Nearby Printer", ((TextView) MainScreenTest.row(activity, "AA:BB:CC:DD:EE:FF")
                .findViewById(R.id.tv_bluetooth_device_name)).getText().toString());
        // After bonding, the device shows in the paired list and is gone from the nearby list.
        assertEquals(0, nearbyList.getAdapter().getItemCount());
    }

    /** The configured printer's row opens the edit screen. */
    private EditPrinterActivity openEditScreen(String status) throws Exception {
        // commit writes synchronously, so the stored MAC is in place before the launched screen
        // compares it with the tapped row.
        prefs().edit().putString("PRINTER_NAME", "Receipt Printer").putString("MAC_ADDRESS", PRINTER)
                .putString("PRINT_INCH", "Two").putString("PRINTER_STATUS", status).commit();
        FragmentActivity main = (FragmentActivity) MainScreenTest.launch();
        MainScreenTest.row(main, PRINTER).performClick();
        // The tap only starts EditPrinterActivity; the test builds that activity itself from the
        // started intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPrinterActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EditPrinterActivity.class, started).setup().get();
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editScreenShowsThePrinterAndChangesItsInch() throws Exception {
        EditPrinterActivity edit = openEditScreen("Connected");
        assertEquals("Receipt Printer", text(edit, R.id.printer_name_txt));
        // A stored "Two" is expected to show as "2".
        assertEquals("2", text(edit, R.id.printer_inch_txt));
        assertEquals(PRINTER, text(edit, R.id.mac_address_txt));
        assertEquals("Connected", text(edit, R.id.current_status_txt));

        // Two taps in a row are expected to open only one popup, leaving exactly one fragment.
        edit.findViewById(R.id.printer_inch_layout).performClick();
        edit.findViewById(R.id.printer_inch_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, edit.getSupportFragmentManager().getFragments().size());
        View popup = dialogView(edit, "PopupFragment");
        popup.findViewById(R.id.radio_one).performClick();
        popup.findViewById(R.id.popup_positive_button).performClick();

        // In this popup, radio_one is expected to store "Three" and show "3".
        assertEquals("Three", prefs().getString("PRINT_INCH", null));
        assertEquals("3", text(edit, R.id.printer_inch_txt));
    }

    @Test
    public void disconnectStoresTheStatusAndGoesBack() throws Exception {
        EditPrinterActivity edit = openEditScreen("Connected");
        edit.findViewById(R.id.reconnect_layout).performClick();
        dialogView(edit, "PopupFragment").findViewById(R.id.popup_positive_button).performClick();

        // Confirming on a connected printer stores "Disconnect", shows the toast and finishes the
        // edit screen.
        assertEquals("Disconnect", prefs().getString("PRINTER_STATUS", null));
        assertEquals("Printer disconnected successfully", latestToast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void reconnectAfterTheWaitForPairing() throws Exception {
        EditPrinterActivity edit = openEditScreen("Disconnect");
        // A stored "Disconnect" is expected to show as "Not Connected".
        assertEquals("Not Connected", text(edit, R.id.current_status_txt));
        edit.findViewById(R.id.reconnect_layout).performClick();
        // Advances the main looper's clock by ten seconds so any delayed step the reconnect queued
        // runs, then waits for the probe's result.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        PrinterTestSupport.idleUntil(() -> "Connected".equals(prefs().getString("PRINTER_STATUS", null)));
        // One more idle lets main-thread updates posted with the result run before the status text
        // is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Connected", text(edit, R.id.current_status_txt));
        assertEquals("Printer connected successfully", latestToast());
    }

    @Test
    public void reconnectToAnUnreachablePrinterShowsTheErrorToast() throws Exception {
        PrinterTestSupport.printerSocket().close(); // a closed shadow socket does not connect
        EditPrinterActivity edit = openEditScreen("Disconnect");
        edit.findViewById(R.id.reconnect_layout).performClick();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        PrinterTestSupport.idleUntil(() -> safeLatestToast() != null);

        assertEquals("Unable to connect to the printer", latestToast());
        // A failed reconnect leaves the stored status at "Disconnect".
        assertEquals("Disconnect", prefs().getString("PRINTER_STATUS", null));
    }
}
