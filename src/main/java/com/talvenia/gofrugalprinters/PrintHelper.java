/*
 * Sends a bitmap to a printer stream as ESC/POS bit-image commands, 24 pixel rows per band.
 * printBitmap writes an optional buffer clear and a line-spacing command, then for each band the
 * image-mode command, the width, band's column bytes and a line feed. It ends with optional extra
 * feeds and a second spacing command, and any IOException goes to the handler's onFailure.
 */
package com.talvenia.gofrugalprinters;

import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.BUFFER_CLEAR_ENABLE;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.ESC_CHAR;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.FEED_LINE;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.FEED_LINE_ENABLE;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.SELECT_BIT_IMAGE_MODE;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.SET_LINE_SPACE_24;
import static com.talvenia.gofrugalprinters.activity.ApplicationConstants.SET_LINE_SPACE_30;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap to the printer as ESC/POS 24-dot column bit images.
 */
public class PrintHelper {

    private static final byte[] CLEAR_BUFFER = new byte[]{ESC_CHAR, 0x40};
    private static final int BAND_HEIGHT = 24;
    private static final int FEED_LINES = 3;

    public static void printBitmap(SharedPreferences preferences, Bitmap bitmap, OutputStream outputStream,
                                   CompletionHandler<String> handler) {
        try {
            // The flag must be stored as exactly "TRUE"; a missing key reads as "" and leaves it
            // off.
            if ("TRUE".equals(preferences.getString(BUFFER_CLEAR_ENABLE, ""))) {
                outputStream.write(CLEAR_BUFFER);
            }
            outputStream.write(SET_LINE_SPACE_24);
            int width = bitmap.getWidth();
            // A height that is not a multiple of 24 leaves a short last band: 50 rows give bands
            // at 0, 24 and 48, the last with 2 rows.
            for (int top = 0; top < bitmap.getHeight(); top += BAND_HEIGHT) {
                outputStream.write(SELECT_BIT_IMAGE_MODE);
                // The width goes as two bytes, low byte first: 384 pixels gives 0x80, then 0x01.
                outputStream.write(new byte[]{(byte) width, (byte) (width >> 8)});
                outputStream.write(band(bitmap, top));
                outputStream.write(FEED_LINE);
            }
            if ("TRUE".equals(preferences.getString(FEED_LINE_ENABLE, ""))) {
                for (int i = 0; i < FEED_LINES; i++) {
                    outputStream.write(FEED_LINE);
                }
            }
            outputStream.write(SET_LINE_SPACE_30);
            outputStream.flush();
            handler.onSuccess("Printed successfully");
        } catch (IOException e) {
            handler.onFailure(e);
        }
    }

    /* 3 bytes a column, 8 rows a byte, the top row in the high bit; a dark pixel is a 1 */
    private static byte[] band(Bitmap bitmap, int top) {
        int width = bitmap.getWidth();
        int rows = Math.min(BAND_HEIGHT, bitmap.getHeight() - top);
        int[] pixels = new int[width * rows];
        bitmap.getPixels(pixels, 0, width, 0, top, width, rows);
        // In a short band, rows past the bitmap's end stay 0 bits and print white.
        byte[] band = new byte[width * 3];
        for (int row = 0; row < rows; row++) {
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[row * width + x])) {
                    // For example, a dark pixel in row 10 of column 5 sets byte 5*3 + 1 = 16, bit
                    // 0x80 >> 2 = 0x20.
                    band[x * 3 + row / 8] |= (byte) (0x80 >> (row % 8));
                }
            }
        }
        return band;
    }

    private static boolean isDark(int pixel) {
        // Luminance comes out in the range 0 to 255, using the 0.299/0.587/0.114 weights. Pure red
        // (255,0,0) gives 76 and prints, grey 128 does not, and alpha under 128 never prints.
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }
}
