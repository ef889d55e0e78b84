/*
 * Takes print requests as Android messages from two callers, which are told apart by the message
 * code. It prints a bitmap through BluetoothSocket and answers over the sender's reply Messenger.
 * handleMessage records the code and replyTo, and printImageIn takes a supplied bitmap or decodes
 * one from a file path. It then scales the bitmap's width per the PRINT_INCH preference, checks
 * PRINTER_STATUS and starts the print. replyToCaller sends RESPONSE and STATUS under the recorded
 * code, using whatever code and messenger the latest request set.
 */
package com.talvenia.gofrugalprinters.activity;

import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.LOGNAME;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.THREE;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.THREE_INCH_PRINTER_WIDTH;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.TWO;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.TWO_INCH_PRINTER_WIDTH;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.talvenia.gofrugalprinters.BluetoothSocket;
import com.talvenia.gofrugalprinters.CompletionHandler;

public class GPrinterServiceHandler extends Handler {
    public static final String STATUS = "STATUS";
    public static final String RESPONSE = "RESPONSE";

    private Context context;
    private Messenger activityMessenger;
    /**
     * Static, so the value is shared by every handler instance, and each new request overwrites
     * it.
     */
    private static int triggerCode;
    /**
     * Matched against msg.what, and reused as the reply's what so the caller can recognise the
     * answer.
     */
    private static final int SELLQUICK_TRIGGER_CODE = 101, SELLSMART_TRIGGER_CODE = 112; //to identify callers(SellQuick, SellSmart).

    public GPrinterServiceHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        Bitmap bitmap;
        switch (msg.what) {
            case SELLQUICK_TRIGGER_CODE:
                triggerCode = SELLQUICK_TRIGGER_CODE;
                activityMessenger = msg.replyTo;
                // The bitmap may be absent from the extras; printImageIn then falls back to
                // decoding imagePath.
                bitmap = msg.getData().getParcelable("print_bitmap");
                String imagePath = msg.getData().getString("IMAGE_LOCATION");
                printImageIn(imagePath, bitmap);
                break;
            case SELLSMART_TRIGGER_CODE:
                triggerCode = SELLSMART_TRIGGER_CODE;
                activityMessenger = msg.replyTo;
                imagePath = msg.getData().getString("img_path");
                // Passing null forces the image to be decoded from img_path.
                printImageIn(imagePath, null);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    private void printImageIn(String imagePath, Bitmap printBitmap) {
        // decodeFile returns null for a missing or undecodable file, which is reported below as
        // "Unable to print".
        Bitmap bitmap = (printBitmap == null) ? BitmapFactory.decodeFile(imagePath) : printBitmap;
        if (bitmap == null) {
            replyToCaller("Unable to print", false);
            return;
        }
        // A missing key yields "EMPTY_STRING", which matches neither branch, so the bitmap prints
        // at its original width.
        String printInch = getPreference("PRINT_INCH");
        if (printInch.equalsIgnoreCase(TWO)) {
            // Only the width changes and the height is kept, so an 800x1200 image becomes
            // 380x1200.
            bitmap = Bitmap.createScaledBitmap(bitmap, TWO_INCH_PRINTER_WIDTH, bitmap.getHeight(), false);
        } else if (printInch.equalsIgnoreCase(THREE)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, THREE_INCH_PRINTER_WIDTH, bitmap.getHeight(), false);
        }

        // Any value other than "Connected" (case-insensitive), including a missing key, rejects
        // the print before BluetoothSocket is called.
        if (!getPreference("PRINTER_STATUS").equalsIgnoreCase("Connected")) {
            Log.d(LOGNAME, "PRINTER DISCONNECTED");
            replyToCaller("Please Connect Printer", false);
        } else {
            BluetoothSocket.Companion.print(
                    context.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE), bitmap
                    , new CompletionHandler<String>() {
                        @Override
                        public void onFailure(Throwable t) {
                            // A null throwable still produces a readable failure text for the
                            // caller.
                            String message = (t == null) ? "Unable to print" : t.getMessage();
                            replyToCaller(message, false);
                        }

                        @Override
                        public void onSuccess(String response) {
                            replyToCaller(response, true);
                        }
                    });
        }
    }

    /* Read a value from the printer preferences */
    private String getPreference(String what) {
        SharedPreferences sharedPref = context.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE);
        return sharedPref.getString(what, "EMPTY_STRING");
    }

    /**
     * Package-private; the status flag tells the caller whether the text describes success or
     * failure.
     */
    void replyToCaller(String response, Boolean status) {
        Bundle bundle = new Bundle();
        bundle.putString(RESPONSE, response);
        bundle.putBoolean(STATUS, status);

        // No target handler is set because the message is delivered through the Messenger, not
        // sent locally.
        Message message = Message.obtain(null, triggerCode);
        message.setData(bundle);
        try {
            // Without a replyTo on the request, the reply is silently dropped.
            if (activityMessenger != null) {
                activityMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
