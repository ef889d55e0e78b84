/*
 * Shows and edits the saved Bluetooth printer: its name, paper width and MAC address are read from
 * the "PRINTER_FILE" shared preferences, and the connect/disconnect control follows the stored
 * PRINTER_STATUS value. Taps on the width row or the status row open a CustomPopupFragment tagged
 * "PopupFragment", or, when not connected, start connecting at once. The popup listener overrides
 * below write PRINTER_STATUS and then call refreshPrinterStatus to redraw the labels. Connecting
 * goes through the BluetoothActivity held by AppContext and shows a progress dialog tagged
 * "ProgressFragment"; the completion handler and onPause dismiss it by that tag.
 */
package com.talvenia.gofrugalprinters.activity

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.talvenia.gofrugalprinters.AppContext
import com.talvenia.gofrugalprinters.BluetoothActivity
import com.talvenia.gofrugalprinters.CompletionHandler
import com.talvenia.gofrugalprinters.CustomPopupFragment
import com.talvenia.gofrugalprinters.CustomProgressFragment
import com.talvenia.gofrugalprinters.CustomToast
import com.talvenia.gofrugalprinters.R
import com.talvenia.gofrugalprinters.ViewUtils
import com.google.gson.Gson
import org.jetbrains.anko.bundleOf

class EditPrinterActivity : AppCompatActivity(), CustomPopupFragment.OnFragmentInteractionListener {
    /**
     * Set in onCreate from supportFragmentManager; every dialog on this screen is shown and looked
     * up through it by tag.
     */
    lateinit var fragmentManager :FragmentManager
    lateinit var appContext : AppContext
    /**
     * Only assigned in dismissProgressFragment from a lookup by tag; showing the dialog does not
     * set it.
     */
    private var customProgressFragment: CustomProgressFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_printer)
        supportActionBar?.hide()
        fragmentManager = supportFragmentManager
        // connectCurrentPrinter reads activityContext from this shared object to reach the
        // Bluetooth helpers.
        appContext = AppContext.instance(this)
        // getPreference returns the literal "EMPTY_STRING" for a missing key, so an unsaved name
        // shows as that text rather than blank.
        findViewById<TextView>(R.id.printer_name_txt).setText(getPreference("PRINTER_NAME"))
        // A stored width of "Three", in any letter case, shows as 3; any other value, including a
        // missing one, shows as 2. refreshPrinterStatus repeats this check.
        if (getPreference("PRINT_INCH").equals("Three", true))
            findViewById<TextView>(R.id.printer_inch_txt).setText("3")
        else
            findViewById<TextView>(R.id.printer_inch_txt).setText("2")
        findViewById<TextView>(R.id.mac_address_txt).setText(getPreference("MAC_ADDRESS"))
        refreshPrinterStatus()
        findViewById<LinearLayout>(R.id.printer_inch_layout).setOnClickListener {
            // Taps for which ViewUtils.shouldDebounce() returns true are dropped.
            if (ViewUtils.shouldDebounce()) return@setOnClickListener
            editPrinterDialog()
        }
        findViewById<LinearLayout>(R.id.reconnect_layout).setOnClickListener {
            if (ViewUtils.shouldDebounce()) return@setOnClickListener
            // Only the exact string "Connected" counts as connected, and then the tap asks for
            // confirmation; any other status connects straight away.
            if (getPreference("PRINTER_STATUS")=="Connected")
                disconnectPrinter()
            else
                connectCurrentPrinter()
        }
        findViewById<ImageView>(R.id.close_screen).setOnClickListener {
            finish()
        }
    }

    private fun ifAnyPopupProgressing(): Boolean {
        val popupFragment: CustomPopupFragment? =
            fragmentManager.findFragmentByTag("PopupFragment") as CustomPopupFragment?
        val progressFragment: CustomProgressFragment? =
            fragmentManager.findFragmentByTag("ProgressFragment") as CustomProgressFragment?
        return if (popupFragment != null && popupFragment.dialog != null) {
            popupFragment.isResumed
        } else if (progressFragment != null && progressFragment.dialog != null) {
            progressFragment.isResumed
        } else {
            false
        }
    }
    /**
     * Redraws the status label, the action text and its color, and the width label from the stored
     * preferences; it runs after each status change and from updateCheckedPrinter.
     */
    private fun refreshPrinterStatus() {
        // Any other status, such as "Disconnect" written by disconnectCurrentPrinter or the
        // missing-key default, takes the else branch and shows "Not Connected" in red with a blue
        // "Reconnect Printer" action.
        if (getPreference("PRINTER_STATUS")=="Connected") {
            findViewById<TextView>(R.id.current_status_txt).setText(getPreference("PRINTER_STATUS"))
            findViewById<TextView>(R.id.current_status_txt).setTextColor(Color.parseColor("#000000"))
            findViewById<TextView>(R.id.connect_or_disconnect_printer).setText("Disconnect Printer")
            findViewById<TextView>(R.id.connect_or_disconnect_printer).setTextColor(Color.parseColor("#EE534F"))
        }
        else{
            findViewById<TextView>(R.id.current_status_txt).setText(getPreference("PRINTER_STATUS"))
            findViewById<TextView>(R.id.current_status_txt).setText("Not Connected")
            findViewById<TextView>(R.id.current_status_txt).setTextColor(Color.parseColor("#EE534F"))
            findViewById<TextView>(R.id.connect_or_disconnect_printer).setText("Reconnect Printer")
            findViewById<TextView>(R.id.connect_or_disconnect_printer).setTextColor(Color.parseColor("#4A83F1"))
        }
        if (getPreference("PRINT_INCH").equals("Three", true))
            findViewById<TextView>(R.id.printer_inch_txt).setText("3")
        else
            findViewById<TextView>(R.id.printer_inch_txt).setText("2")
    }

    /**
     * Reads from the "PRINTER_FILE" preferences, returning "EMPTY_STRING" when the key has never
     * been written.
     */
    private fun getPreference(key: String): String?{
        val sharedPreferences =
            this.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, "EMPTY_STRING")
    }
    /**
     * apply() saves to disk asynchronously, but the in-memory preferences change at once, so a
     * refreshPrinterStatus call right after a write already sees the new value.
     */
    private fun setPreference(key: String?, value: String?) {
        val sharedPreferences =
            this.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Stores the given MAC address as the only entry of a Gson JSON array under the key "Set",
     * replacing whatever was saved there; a null address leaves the stored value unchanged.
     */
    private fun saveConfiguredPrinters(macAddress: String?) {
        if (macAddress!=null){
            val macAddresses: MutableList<String> = ArrayList()
            macAddresses.add(macAddress)
            val gson = Gson()
            val json = gson.toJson(macAddresses)
            // Save to preference
            val sharedPreferences =
                this.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("Set", json)
            // commit() writes synchronously, unlike apply() in setPreference.
            editor.commit()
        }
    }

    /**
     * Asks for confirmation with a red "Disconnect" button; the status itself only changes in the
     * disconnectCurrentPrinter listener callback.
     */
    private fun disconnectPrinter(){
        val popupDescription = getString(R.string.printer_disconnect_popup_description)
        val shouldShowAsList = false
        val bundle = bundleOf(
            Pair("popup_header", "Disconnect Printer?"),
            Pair(
                "popup_description",
                popupDescription
            ),
            Pair("popupPositiveText", "Disconnect"),
            Pair("positive_text_color", "red"),
            Pair("isListType", shouldShowAsList),
            Pair("shouldDefaultSelectList", false)

            )

        CustomPopupFragment.showDialog(fragmentManager, bundle, null, "PopupFragment")
    }

    private fun connectPrinter(){
        val popupDescription = getString(R.string.printer_connect_popup_description)
        val shouldShowAsList = false
        val bundle = bundleOf(
            Pair("popup_header", "Connect Printer"),
            Pair(
                "popup_description",
                popupDescription
            ),
            Pair("popupPositiveText", "Connect"),
            Pair("positive_text_color", "non_red"),
            Pair("isListType", shouldShowAsList),
            Pair("shouldDefaultSelectList", false)
        )

        CustomPopupFragment.showDialog(fragmentManager, bundle, null, "PopupFragment")
    }

    /**
     * Opens the popup in list mode with an empty description; updateCheckedPrinter only redraws
     * from preferences, so the chosen width must already be stored when it runs.
     */
    private fun editPrinterDialog(){
        val shouldShowAsList = true
        val bundle = bundleOf(
            Pair("popup_header", "Select Printer Inch"),
            Pair(
                "popup_description",
                ""
            ),
            Pair("popupPositiveText", "  Ok  "),
            Pair("positive_text_color", "non_red"),
            Pair("isListType", shouldShowAsList),
            Pair("shouldDefaultSelectList", false)

        )

        CustomPopupFragment.showDialog(fragmentManager, bundle, null, "PopupFragment")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
    override fun updateConfiguredPrinterData(completionHandler: CompletionHandler<Boolean>?) {

    }
    /**
     * Writes "Disconnect" as the status, records the MAC address as the configured printer, shows
     * a toast, redraws, and then leaves the screen through onBackPressed.
     */
    override fun disconnectCurrentPrinter() {
        setPreference("PRINTER_STATUS", "Disconnect")
        saveConfiguredPrinters(getPreference("MAC_ADDRESS"))
        CustomToast(this@EditPrinterActivity).successToast("Printer disconnected successfully")
        refreshPrinterStatus()
        onBackPressed()
    }

    /**
     * Requires appContext.activityContext to be set, since it is dereferenced with !!. Shows the
     * progress dialog, pairs the device when needed, then checks the connection after 10,000 ms
     * (10 s); the result arrives in the handler below.
     */
    override fun connectCurrentPrinter() {
        val activityContext: BluetoothActivity = appContext.activityContext!!
        val blueToothDevice = activityContext.getBluetoothDeviceForMacAddressFromPairedDevices(getPreference("MAC_ADDRESS"))
        val progressBundle = bundleOf(
            Pair("header", getPreference("PRINTER_NAME")),
            Pair("message", getString(R.string.connecting_printer))
        )
        // The dialog is posted to the UI thread and is found later only by its "ProgressFragment"
        // tag.
        runOnUiThread {
            CustomProgressFragment.showDialog(
                fragmentManager,
                "ProgressFragment",
                progressBundle
            )
        }

        // Success stores "Connected" before refreshPrinterStatus so the labels switch to the
        // connected look; failure leaves PRINTER_STATUS as it was and only shows an error toast.
        val handler: CompletionHandler<Boolean> = object : CompletionHandler<Boolean>() {
            override fun onSuccess(successObject: Boolean) {

                setPreference("PRINTER_STATUS", "Connected")
                refreshPrinterStatus()
                CustomToast(this@EditPrinterActivity).successToast("Printer connected successfully")
                dismissProgressFragment()
            }
            override fun onFailure(throwable: Throwable) {
                dismissProgressFragment()
                CustomToast(this@EditPrinterActivity).errorToast(getString(R.string.unable_to_connect_printer))
            }
        }
        // Pairing is tried only when a device was found and is not already among the default
        // adapter's bonded devices; an exception from pairDevice is printed and the delayed check
        // still runs.
        if (blueToothDevice != null && !BluetoothAdapter.getDefaultAdapter().bondedDevices.contains(blueToothDevice)) {
            try {
                activityContext.pairDevice(blueToothDevice)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        // Give pairing time to finish before checking the connection
        Handler().postDelayed({
            // Runs on the looper of the thread that created the Handler, whether or not pairing
            // has finished; a null device is passed on as is.
            activityContext.checkIsBlueToothDeviceConnecting(
                blueToothDevice, handler
            )
        }, 10000L)

    }
    /**
     * Looks the dialog up by tag each time; if no fragment has that tag, nothing happens.
     */
    private fun dismissProgressFragment() {
        if (this::fragmentManager.isInitialized) {
            try {
                customProgressFragment =
                    fragmentManager.findFragmentByTag("ProgressFragment") as CustomProgressFragment?
                customProgressFragment?.dismiss()
            } catch (ex: IllegalStateException) {
                // An IllegalStateException from dismiss, for example after the activity has saved
                // its state, is logged instead of being thrown.
                Log.d("progress_dismissing", "Exception", ex)
            }
        }
    }
    /**
     * Closes the progress dialog on pause; the delayed connection check is not cancelled and can
     * still reach the handler afterwards.
     */
    override fun onPause() {
        super.onPause()
        dismissProgressFragment()
    }

    /**
     * Listener callback that only redraws the labels from the current preferences.
     */
    override fun updateCheckedPrinter() {
        refreshPrinterStatus()
    }
}
