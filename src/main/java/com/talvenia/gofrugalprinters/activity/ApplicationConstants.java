/*
 * Shared constants: pixel widths that print bitmaps are scaled to for two- and three-inch paper,
 * the preference values that select them, raw printer command byte sequences, preference key
 * names, the log tag and a fixed UUID.
 */
package com.talvenia.gofrugalprinters.activity;

import java.util.UUID;

public class ApplicationConstants {

    /**
     * Target width in pixels used by GPrinterServiceHandler when the PRINT_INCH preference equals
     * THREE, ignoring case.
     */
    public static final int THREE_INCH_PRINTER_WIDTH = 576;
    public static final int TWO_INCH_PRINTER_WIDTH = 380;
    public static final char ESC_CHAR = 0x1B;
    /**
     * Compared case-insensitively with the stored PRINT_INCH preference to pick the scaling width.
     */
    public static final String TWO = "Two";
    public static final String THREE = "Three";
    public static final byte[] SELECT_BIT_IMAGE_MODE = new byte[]{ESC_CHAR, 0x2A, 33};
    public static final byte[] FEED_LINE = new byte[]{10};
    public static final byte[] SET_LINE_SPACE_24 = new byte[]{ESC_CHAR, 0x33, 24};
    public static final byte[] SET_LINE_SPACE_30 = new byte[]{ESC_CHAR, 0x33, 30};

    public static final String FEED_LINE_ENABLE = "FEED_LINE_ENABLE";
    public static final String BUFFER_CLEAR_ENABLE = "BUFFER_CLEAR_ENABLE";
    public static final String LOGNAME = "G_PRINTERS";
    public static final UUID PRINTER_UUID = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");

}
