/*
 * Keeps string keys and two integer request codes for the printer package in a companion object,
 * so they are read as PermissionConstants.NAME without creating an instance.
 */
package com.talvenia.gofrugalprinters.printer

class PermissionConstants {

    companion object {


        const val NEVER_ASK_LOCATION_ACCESS = "location_access"
        const val NEVER_ASK_MEDIA_ACCESS = "media_access"
        const val NEVER_ASK_BLUETOOTH_ACCESS = "bluetooth_access"
        const val NEVER_ASK_MAC_ADDRESS = "MAC_ADDRESS"
        const val NEVER_ASK_PRINTER_NAME = "PRINTER_NAME"
        const val NEVER_ASK_PRINTER_STATUS = "PRINTER_STATUS"
        const val NEVER_ASK_PRINTER_INCH = "PRINT_INCH"
        const val NEVER_ASK_EMPTY_STRING = "EMPTY_STRING"
        const val PRINTER_FILE = "PRINTER_FILE"
        const val FIRST_LOCATION_PERMISSION_ACCESS_GRANTED = "first_location_permission_access_granted"
        const val FIRST_MEDIA_PERMISSION_ACCESS_GRANTED = "first_media_permission_access_granted"

        /**
         * The two request codes differ (1 and 0), so a result callback can tell the requests
         * apart.
         */
        const val MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1
        const val REQUEST_ENABLE_BT = 0

    }
}
