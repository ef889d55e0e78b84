package com.talvenia.gofrugalprinters;

import static com.talvenia.gofrugalprinters.PrinterTestSupport.PHONE;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.PRINTER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        PrinterTestSupport.grantEverything();
        PrinterTestSupport.bondPrinterAndPhone();
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = PrinterTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(PrinterTestSupport.app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(Activity activity, String address) {
        RecyclerView list = activity.findViewById(R.id.paired_devices_list);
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
        assertEquals(R.drawable.ic_printer_icon, shadowOf(((ImageView) printer.findViewById(R.id.printerType)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bluetooth, shadowOf(((ImageView) phone.findViewById(R.id.printerType)).getDrawable()).getCreatedFromResId());
    }
}
