/*
 * Plain record for one list row: a name, an address and two flags.
 */
package com.talvenia.gofrugalprinters;

public class PrinterDetails {

    public String name;
    public String ipAddress;
    public boolean printTypeBlueTooth;
    public boolean isPrinterDevice;

}
