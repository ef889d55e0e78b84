/*
 * Robolectric tests of printing through GPrinterService: a message with a bitmap (what 101) or an
 * image path (what 112) goes to the service's messenger, the bytes reaching the bonded printer's
 * shadow socket are read, and the reply message is checked. Setup stores the printer's name,
 * address, "Connected" status and "Three" inch width. Bytes run ESC 3 24, then for each 24-row
 * band ESC * 33 nL nH, three bytes per column and one line feed, then ESC 3 30. Other tests switch
 * the inch width, connection state or settings switches and check how those bytes or the reply
 * change.
 */
package com.talvenia.gofrugalprinters;

import static com.talvenia.gofrugalprinters.PrinterTestSupport.PRINTER;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.latestToast;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.prefs;
import static com.talvenia.gofrugalprinters.PrinterTestSupport.readPrinted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.talvenia.gofrugalprinters.activity.GPrinterServiceHandler;
import com.talvenia.gofrugalprinters.activity.SamplePrintActivity;
import com.talvenia.gofrugalprinters.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /** Bytes before the first band's data: ESC 3 24, then ESC * 33 nL nH. */
    private static final int HEADER = 8;

    /**
     * Holds a copy of the service's reply, set on the main looper; tests clear it before a request
     * and wait for it to be set again.
     */
    private Message reply;
    /**
     * Kept so a test can empty the bonded devices and later restore or extend this same set.
     */
    private Set<BluetoothDevice> bonded;

    @Before
    public void setUp() {
        PrinterTestSupport.grantEverything();
        bonded = PrinterTestSupport.bondPrinterAndPhone();
        // commit writes at once, so the values are there before the service is created.
        prefs().edit().putString("PRINTER_NAME", "Receipt Printer").putString("MAC_ADDRESS", PRINTER)
                .putString("PRINTER_STATUS", "Connected").putString("PRINT_INCH", "Three").commit();
    }

    /** White, with one black pixel. */
    private static Bitmap bitmapWithDot(int width, int height, int x, int y) {
        // ARGB_8888 so a single black pixel stays exact; its position picks which column byte and
        // bit the test expects.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(x, y, Color.BLACK);
        return bitmap;
    }

    /** Sends the message to the bound service, as another app does, replying to this test. */
    private void sendToService(int what, Bundle data) throws Exception {
        // A new service is built and created for each message; wrapping its onBind binder in a
        // Messenger sends the message as a bound client does.
        GPrinterService service = Robolectric.buildService(GPrinterService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent(PrinterTestSupport.app(), GPrinterService.class)));
        Message message = Message.obtain(null, what);
        message.setData(data);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // Copies the message, since the looper recycles the original once this handler returns
            // and its data would be lost.
            reply = Message.obtain(m);
            return true;
        }));
        messenger.send(message);
        // Runs the main-thread handling of the message; replies sent during that run are set on
        // return, while a print worked off the main thread needs idleUntil.
        ShadowLooper.idleMainLooper();
    }

    private byte[] printBitmapThroughService(Bitmap bitmap) throws Exception {
        return printBitmapThroughService(bitmap, PrinterTestSupport.printerSocket());
    }

    /** Prints through the service and reads what reaches that socket. */
    private byte[] printBitmapThroughService(Bitmap bitmap, BluetoothSocket printer) throws Exception {
        // Cleared so idleUntil waits for this print's reply and not an earlier one.
        reply = null;
        Bundle data = new Bundle();
        data.putParcelable("print_bitmap", bitmap);
        sendToService(101, data);
        // The bytes are read until the closing ESC 3 30 first, then the reply is awaited.
        byte[] printed = readPrinted(printer);
        PrinterTestSupport.idleUntil(() -> reply != null);
        return printed;
    }

    @Test
    public void serviceScalesABitmapToThreeInchesAndPrintsIt() throws Exception {
        // before the printer is bonded the print fails; once it is bonded, the next print finds it
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        Bundle data = new Bundle();
        data.putParcelable("print_bitmap", bitmapWithDot(576, 24, 0, 0));
        sendToService(101, data);
        PrinterTestSupport.idleUntil(() -> reply != null);
        // With no bonded devices the service finds no printer at the stored address.
        assertEquals("Device not found!", reply.getData().getString(GPrinterServiceHandler.RESPONSE));
        reply = null;
        // Restores the same set that setUp bonded, printer and phone.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        byte[] printed = printBitmapThroughService(bitmapWithDot(576, 30, 5, 9));

        // 576 columns = 0x240, so nL is 0x40 and nH is 2; ESC 3 24 sets a 24-dot line spacing and
        // mode 33 sends three bytes per column.
        assertArrayEquals(new byte[]{0x1B, 0x33, 24, 0x1B, 0x2A, 33, (byte) 0x40, 2}, Arrays.copyOf(printed, HEADER));
        // column 5, rows 8-15 in its second byte, row 9 in the second-highest bit
        assertEquals(0x40, printed[HEADER + 5 * 3 + 1]);
        // 30 rows need two bands; each is 5 + 1728 + 1 = 1734 bytes, twice that is 3468, and ESC 3
        // 24 plus ESC 3 30 add 6, giving 3474.
        assertEquals(2 * (5 + 576 * 3 + 1) + 6, printed.length);
        // The reply's what echoes the request code.
        assertEquals(101, reply.what);
        assertTrue(reply.getData().getBoolean(GPrinterServiceHandler.STATUS));
        assertEquals("Printed successfully", reply.getData().getString(GPrinterServiceHandler.RESPONSE));
    }

    @Test
    public void servicePrintsAnImageFileScaledToTwoInches() throws Exception {
        // With "Two" inches the 190-wide image is expected at 380 columns.
        prefs().edit().putString("PRINT_INCH", "Two").commit();
        File file = new File(PrinterTestSupport.app().getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The image is saved as a PNG in the cache directory so the service decodes it from
            // the path sent under img_path.
            bitmapWithDot(190, 24, 0, 0).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle data = new Bundle();
        data.putString("img_path", file.getAbsolutePath());
        sendToService(112, data);
        byte[] printed = readPrinted();
        PrinterTestSupport.idleUntil(() -> reply != null);

        // 380 is 0x17C, so nL at index 6 is 0x7C and nH at index 7 is 1.
        assertEquals(380 & 0xFF, printed[6] & 0xFF);
        assertEquals(380 >> 8, printed[7]);
        // the dot, doubled in width, in the top bit of columns 0 and 1
        assertEquals((byte) 0x80, printed[HEADER]);
        assertEquals((byte) 0x80, printed[HEADER + 3]);
        // Column 2 starts at HEADER + 6 and stays blank, so the dot covers just columns 0 and 1.
        assertEquals(0, printed[HEADER + 6]);
        assertEquals(112, reply.what);
        assertTrue(reply.getData().getBoolean(GPrinterServiceHandler.STATUS));
    }

    @Test
    public void theConnectionServesLaterPrintsUntilItFailsOrAnotherPrinterIsSetUp() throws Exception {
        Bitmap dot = bitmapWithDot(576, 24, 0, 0);
        // The socket the first print is expected on; it is kept to check later prints.
        BluetoothSocket first = PrinterTestSupport.printerSocket();
        printBitmapThroughService(dot, first);

        // ten seconds on, the next print still goes over the open connection; a new one would be another socket
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After reset, printerSocket hands out a new socket, second; the next print must still
        // reach first, proving the open connection was reused.
        ShadowBluetoothDevice.reset();
        BluetoothSocket second = PrinterTestSupport.printerSocket();
        printBitmapThroughService(dot, first);

        // the printer was switched off: that print fails, and the next one connects anew
        shadowOf(first).getOutputStreamSink().close();
        reply = null;
        Bundle data = new Bundle();
        data.putParcelable("print_bitmap", dot);
        sendToService(101, data);
        PrinterTestSupport.idleUntil(() -> reply != null);
        assertFalse(reply.getData().getBoolean(GPrinterServiceHandler.STATUS));
        // The print after the failure arrives on second, the socket of a fresh connection.
        printBitmapThroughService(dot, second);

        // another printer is set up: the next print goes to it, and the old connection is closed
        bonded.add(PrinterTestSupport.device("00:11:22:33:44:66", "Other Printer", BluetoothClass.Device.Major.IMAGING));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // The stored address is switched to a newly bonded imaging device, as setting up another
        // printer does.
        prefs().edit().putString("MAC_ADDRESS", "00:11:22:33:44:66").commit();
        ShadowBluetoothDevice.reset();
        printBitmapThroughService(dot, PrinterTestSupport.printerSocket());
        // The connection on second must be closed once printing moves to the other printer.
        assertFalse(second.isConnected());
    }

    @Test
    public void serviceRefusesAMissingImageAndADisconnectedPrinter() throws Exception {
        // as on a phone, a file that is not there decodes to no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Bundle missing = new Bundle();
        missing.putString("img_path", new File(PrinterTestSupport.app().getCacheDir(), "none.png").getAbsolutePath());
        sendToService(112, missing);
        // Checked right after sending: this refusal is answered during the main-looper run in
        // sendToService.
        assertFalse(reply.getData().getBoolean(GPrinterServiceHandler.STATUS));
        assertEquals("Unable to print", reply.getData().getString(GPrinterServiceHandler.RESPONSE));

        // A stored status other than "Connected" makes the service refuse before printing.
        prefs().edit().putString("PRINTER_STATUS", "Disconnect").commit();
        Bundle data = new Bundle();
        data.putParcelable("print_bitmap", bitmapWithDot(576, 24, 0, 0));
        sendToService(101, data);

        assertFalse(reply.getData().getBoolean(GPrinterServiceHandler.STATUS));
        assertEquals("Please Connect Printer", reply.getData().getString(GPrinterServiceHandler.RESPONSE));
        // No byte reached the printer's socket.
        assertEquals(0, shadowOf(PrinterTestSupport.printerSocket()).getOutputStreamSink().available());
    }

    @Test
    public void samplePrintFromTheMainScreenPrintsTheShippedReceipt() throws Exception {
        Activity main = MainScreenTest.launch();
        // The sample button starts the sample screen; the started intent builds it, carrying
        // whatever extras the main screen set.
        main.findViewById(R.id.sample_print_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        SamplePrintActivity sample = Robolectric.buildActivity(SamplePrintActivity.class, started).setup().get();
        sample.findViewById(R.id.proceed_print).performClick();
        byte[] printed = readPrinted();
        // The sample screen finishing marks the end of its print.
        PrinterTestSupport.idleUntil(sample::isFinishing);

        // the 200 x 120 sample: five bands; its dark bar fills column 100 of the second band
        assertEquals(200, printed[6] & 0xFF);
        int band = 5 + 200 * 3 + 1;
        // 120 rows make five bands of 5 + 600 + 1 = 606 bytes each; with the 3 opening and 3
        // closing bytes that is 3036.
        assertEquals(3 + 5 * band + 3, printed.length);
        int column100 = 3 + band + 5 + 100 * 3;
        // Column 100 of the second band starts at 3 + 606 + 5 + 300 = 914; three 0xFF bytes mean
        // all 24 rows are dark.
        assertArrayEquals(new byte[]{-1, -1, -1}, Arrays.copyOfRange(printed, column100, column100 + 3));
        assertEquals("Printed successfully", latestToast());
    }

    @Test
    public void samplePrintWithoutTheImageSaysSo() {
        // Deleting the shipped sample image from external files leads to the "not found" path.
        new File(PrinterTestSupport.app().getExternalFilesDir(null), "sample.jpeg").delete();
        SamplePrintActivity sample = Robolectric.buildActivity(SamplePrintActivity.class).setup().get();
        sample.findViewById(R.id.proceed_print).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("sample image not found", latestToast());
        // The progress dialog is not left open when nothing could be printed.
        assertNull(sample.getSupportFragmentManager().findFragmentByTag("ProgressFragment"));
    }

    /** Turns a switch of the settings screen on, through its row. */
    private static void switchOn(int row) {
        // A new settings screen is built for each call; clicking the row, not the switch itself,
        // toggles it and stores the value.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(row).performClick();
    }

    @Test
    public void bufferClearSwitchPutsEscAtFirst() throws Exception {
        switchOn(R.id.clear_buffer);
        assertEquals("TRUE", prefs().getString("BUFFER_CLEAR_ENABLE", null));

        byte[] printed = printBitmapThroughService(bitmapWithDot(576, 24, 0, 0));
        // ESC @ (0x1B 0x40) comes before ESC 3 24 when buffer clearing is on.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x33, 24}, Arrays.copyOf(printed, 5));
    }

    @Test
    public void lineFeedSwitchFeedsBlankLinesAfterTheImage() throws Exception {
        switchOn(R.id.feed_layout);
        assertEquals("TRUE", prefs().getString("FEED_LINE_ENABLE", null));

        byte[] printed = printBitmapThroughService(bitmapWithDot(576, 24, 0, 0));
        int n = printed.length;
        // One band with the feed switch on: 3 + 5 + 1728 + 1 + 3 + 3 = 1743 bytes, the three extra
        // bytes being line feeds after the band's own.
        assertEquals(3 + 5 + 576 * 3 + 1 + 3 + 3, n);
        // The band's own line feed plus three feed bytes give four 10s before ESC 3 30.
        assertArrayEquals(new byte[]{10, 10, 10, 10, 0x1B, 0x33, 30}, Arrays.copyOfRange(printed, n - 7, n));
    }
}
