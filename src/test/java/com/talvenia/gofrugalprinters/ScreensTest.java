/*
 * Robolectric tests of the app's screens and small views. Setup grants every permission, turns
 * location on and bonds a printer and a phone, so each test starts past every gate and then denies
 * a permission or switches location off to reach one branch. The tests cover gate redirects from
 * the main and settings screens, stored settings switches, the permission screen's switches,
 * requests and proceed button, the change-settings dialog, the location screen, the BLE scan in
 * BtActivity, the device chooser, the progress dialog and the styled toasts. Started activities
 * are read back through the shadow and compared by class name or intent action.
 */
package com.talvenia.gofrugalprinters;

import static com.talvenia.gofrugalprinters.PrinterTestSupport.app;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.latestToast;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.talvenia.gofrugalprinters.activity.SettingsActivity;
import com.talvenia.gofrugalprinters.printer.AppPermissionActivity;
import com.talvenia.gofrugalprinters.printer.DeviceLocationPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        PrinterTestSupport.grantEverything();
        PrinterTestSupport.bondPrinterAndPhone();
    }

    private static void locationOff() {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Only the global location switch goes off; permissions stay granted.
        shadowOf(locationManager).setLocationEnabled(false);
    }

    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their target class name, settings intents their action; with
        // nothing started the intent is null and this throws.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void mainScreenSendsTheUserThroughItsGate() throws Exception {
        // Denying one Bluetooth permission fails the main screen's gate.
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Activity main = MainScreenTest.launch();
        assertEquals(AppPermissionActivity.class.getName(), nextStarted(main));
        // The paired devices list stays empty while the gate is not passed.
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.paired_devices_list)).getAdapter().getItemCount());

        locationOff();
        assertEquals(DeviceLocationPermissionActivity.class.getName(), nextStarted(MainScreenTest.launch()));
    }

    @Test
    public void settingsStoreTheSwitchesAndShowThemAgain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking the feed row toggles its switch; setting the buffer clear switch on and then
        // off leaves "FALSE" stored, since each change is written.
        settings.findViewById(R.id.feed_layout).performClick();
        ((SwitchCompat) settings.findViewById(R.id.buffer_clear_toggleButton)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.buffer_clear_toggleButton)).setChecked(false);
        assertEquals("TRUE", prefs().getString("FEED_LINE_ENABLE", null));
        assertEquals("FALSE", prefs().getString("BUFFER_CLEAR_ENABLE", null));

        // A fresh settings screen shows the stored values and, with everything granted, starts
        // nothing.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.line_feed_toggleButton)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.buffer_clear_toggleButton)).isChecked());
        assertNull(shadowOf(again).getNextStartedActivity());

        // Each failing check sends the settings screen to the matching gate screen: first a denied
        // media permission, then location switched off.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(AppPermissionActivity.class.getName(), nextStarted(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
        locationOff();
        assertEquals(DeviceLocationPermissionActivity.class.getName(), nextStarted(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    private static boolean checked(Activity activity, int id) {
        // The permission screen's switches are SwitchMaterial, while the settings screen's are
        // SwitchCompat.
        return ((SwitchMaterial) activity.findViewById(id)).isChecked();
    }

    @Test
    public void permissionsScreenAsksAndProceedsToTheMainScreen() {
        // With media access denied its switch is off and proceed stays disabled until every group
        // is granted.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppPermissionActivity screen = Robolectric.buildActivity(AppPermissionActivity.class).setup().get();
        assertFalse(checked(screen, R.id.media_access_switch));
        assertTrue(checked(screen, R.id.location_access_switch));
        assertTrue(checked(screen, R.id.bluetooth_access_switch));
        assertFalse(screen.findViewById(R.id.proceed).isEnabled());

        // Tapping the media row asks for READ_MEDIA_IMAGES.
        screen.findViewById(R.id.media_permission_item).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The result is delivered by hand with code 1 and 0, the granted value; the shadow grant
        // comes first so the screen's own re-check sees it, and the grant is remembered in the
        // first_media_permission_access_granted flag.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        assertTrue(prefs().getBoolean("first_media_permission_access_granted", false));
        assertTrue(checked(screen, R.id.media_access_switch));

        screen.findViewById(R.id.proceed).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries exactly FLAG_ACTIVITY_CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void aGroupDeniedForGoodShowsItsIconAndOpensTheAppSettings() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The flag says location was granted before; with it now denied, the screen shows that
        // group as denied for good.
        prefs().edit().putBoolean("first_location_permission_access_granted", true).commit();
        AppPermissionActivity screen = Robolectric.buildActivity(AppPermissionActivity.class).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.location_access_denied_icon).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.location_access_switch).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.media_access_denied_icon).getVisibility());
        // While a group is denied for good, proceed reads "Change settings" and opens the app's
        // details page.
        assertEquals("Change settings", ((TextView) screen.findViewById(R.id.proceed)).getText().toString());
        screen.findViewById(R.id.proceed).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings page is opened for this app through a package URI.
        assertEquals("package:" + app().getPackageName(), intent.getDataString());
    }

    @Test
    public void bluetoothSwitchLeavesTheAdapterOnWhenTheRightsAreDeniedAndNeedsNoAdapter() {
        // the user asks for the Bluetooth rights and denies them: the switch goes off, the adapter stays on
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        AppPermissionActivity screen = Robolectric.buildActivity(AppPermissionActivity.class).setup().get();
        screen.findViewById(R.id.bluetooth_permission_item).performClick();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is the denied result for both Bluetooth permissions.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{-1, -1});
        assertFalse(checked(screen, R.id.bluetooth_access_switch));
        // A denial does not turn the adapter off.
        assertTrue(adapter.isEnabled());

        // a phone without Bluetooth: the switch goes on and off
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Permissions are granted again so only the missing adapter differs from the normal case.
        PrinterTestSupport.grantEverything();
        AppPermissionActivity without = Robolectric.buildActivity(AppPermissionActivity.class).setup().get();
        without.findViewById(R.id.bluetooth_permission_item).performClick();
        // Two taps toggle the switch on and back off without any adapter.
        without.findViewById(R.id.bluetooth_permission_item).performClick();
        assertFalse(checked(without, R.id.bluetooth_access_switch));
    }

    @Test
    public void changeSettingsModalOpensTheAppDetailsOrCloses() {
        FragmentActivity screen = Robolectric.buildActivity(AppPermissionActivity.class).setup().get();
        // Tapping the media switch while media is granted opens the change-settings dialog, shown
        // under an empty tag.
        screen.findViewById(R.id.media_access_switch).performClick();
        PrinterTestSupport.dialogView(screen, "").findViewById(R.id.cancel_change_settings).performClick();
        // Idling lets the dismissal commit before the fragment is looked up again.
        ShadowLooper.idleMainLooper();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(""));

        screen.findViewById(R.id.media_access_switch).performClick();
        PrinterTestSupport.dialogView(screen, "").findViewById(R.id.change_settings).performClick();
        ShadowLooper.idleMainLooper();
        // The change-settings button opens the app details page and closes the dialog.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(screen));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void locationScreenOpensLocationSettingsAndClosesOnceItIsOn() {
        locationOff();
        // setup runs the screen through resume; with location off it stays open.
        ActivityController<DeviceLocationPermissionActivity> controller =
                Robolectric.buildActivity(DeviceLocationPermissionActivity.class).setup();
        DeviceLocationPermissionActivity screen = controller.get();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.location_allow).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(screen));

        PrinterTestSupport.grantEverything();
        // Regaining window focus, as on returning from settings, makes the screen check again;
        // location is on now, so it finishes.
        controller.windowFocusChanged(true);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leScanLogsTheFirstDeviceAndStops() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = PrinterTestSupport.device(PrinterTestSupport.PRINTER, "Receipt Printer", android.bluetooth.BluetoothClass.Device.Major.IMAGING);
        // The queued result reaches the scan callback once the screen starts scanning.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        BtActivity screen = Robolectric.buildActivity(BtActivity.class).setup().get();

        assertTrue(ShadowLog.getLogsForTag("BTScanCallback").get(0).msg.contains(PrinterTestSupport.PRINTER));
        // No callbacks remain registered on the scanner, so the scan stopped after the first
        // result.
        assertTrue(shadowOf(screen.scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void leScanDoesNothingWithoutAScanner() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off and BLE scanning not always available, the screen gets no scanner
        // and sets no callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BtActivity screen = Robolectric.buildActivity(BtActivity.class).setup().get();
        assertNull(screen.scanner);
        assertNull(screen.btScanCallback);
    }

    /**
     * Collects the devices the chooser hands to its listener; showChooser clears it each time.
     */
    private static List<BluetoothDevice> chosen = new ArrayList<>();

    private static BluetoothDeviceChooseDialog showChooser() {
        // A plain platform Activity hosts the chooser, which is shown through the platform
        // fragment manager, not the support one.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothDeviceChooseDialog dialog = new BluetoothDeviceChooseDialog();
        chosen.clear();
        dialog.setOnDeviceItemClickListener(chosen::add);
        dialog.show(caller.getFragmentManager(), "chooser");
        // Runs the show transaction at once so the dialog and its list exist on return.
        caller.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    @Test
    public void chooserHandsTheTappedDeviceToTheListener() {
        BluetoothDeviceChooseDialog dialog = showChooser();
        ListView list = dialog.getDialog().findViewById(R.id.lv_dialog_choose_bluetooth_device_paired_devices);
        // The printer and the phone are both listed; the order comes from the bonded HashSet, so
        // the test takes row 1 whichever device it is.
        assertEquals(2, list.getAdapter().getCount());
        BluetoothDevice second = (BluetoothDevice) list.getAdapter().getItem(1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(second.getName(), ((TextView) row.findViewById(R.id.tv_bluetooth_device_name)).getText().toString());
        assertEquals(second.getAddress(), ((TextView) row.findViewById(R.id.ip_address)).getText().toString());

        // Clicking row 1 gives the listener that one device, once, and the dialog is no longer
        // showing.
        list.performItemClick(row, 1, 1);
        assertEquals(List.of(second), chosen);
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void chooserShowsItsEmptyTextWithoutPairedDevices() {
        // With no bonded devices the chooser's list is empty and its empty-text view shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        BluetoothDeviceChooseDialog dialog = showChooser();
        assertEquals(View.VISIBLE, dialog.getDialog()
                .findViewById(R.id.tv_dialog_choose_bluetooth_device_paired_devices_empty).getVisibility());
    }

    @Test
    public void progressDialogWithoutAHeaderShowsOnlyItsMessage() {
        // The settings screen is only a FragmentActivity host; the bundle carries a message and no
        // header, so the header view is hidden.
        FragmentActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("message", "Printing");
        CustomProgressFragment.showDialog(screen.getSupportFragmentManager(), "ProgressFragment", bundle);
        View dialog = PrinterTestSupport.dialogView(screen, "ProgressFragment");
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_popup_header).getVisibility());
        assertEquals("Printing", ((TextView) dialog.findViewById(R.id.progress_popup_message)).getText().toString());
    }

    @Test
    public void toastsShowTheirTextAndIcon() {
        // One CustomToast shows four toasts in turn; alertToast uses the same icon as infoToast.
        CustomToast toast = new CustomToast(app());
        String[] texts = {"info", "success", "alert", "error"};
        int[] icons = {R.drawable.ic_info_toast_icon, R.drawable.ic_success_toast_icon, R.drawable.ic_info_toast_icon,
                R.drawable.ic_alert_toast};
        for (int i = 0; i < texts.length; i++) {
            switch (i) {
                case 0: toast.infoToast(texts[i]); break;
                case 1: toast.successToast(texts[i]); break;
                case 2: toast.alertToast(texts[i]); break;
                default: toast.errorToast(texts[i]);
            }
            assertEquals(texts[i], latestToast());
            ImageView icon = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.toast_icon);
            assertNotNull(icon.getDrawable());
            // getCreatedFromResId confirms which drawable resource the icon was loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
