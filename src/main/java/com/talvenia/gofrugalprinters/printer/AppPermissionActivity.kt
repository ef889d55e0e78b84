/*
 * Runs a setup screen where the user grants media-read, location and Bluetooth access before
 * moving on to BluetoothActivity. Each permission row is a switch: tapping it requests the runtime
 * permission, opens a change-settings dialog when access is already granted, or, for Bluetooth
 * below API 31, asks the system to turn the adapter on. After each permission result, and on
 * start, resume and window focus, the screen is rebuilt in a fixed order. First
 * initializeStateForPermissionScreen re-reads the grants into the switches, the cached grant
 * fields and the proceed button. Then initializePermissionDeniedPermanentlyView may turn proceed
 * into a change-settings button. Whether a permission group was ever asked is kept as a flag in
 * the PRINTER_FILE shared preferences, and a broadcast receiver follows adapter state changes.
 */
package com.talvenia.gofrugalprinters.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talvenia.gofrugalprinters.BluetoothActivity
import com.talvenia.gofrugalprinters.R
import com.talvenia.gofrugalprinters.printer.interfaces.PermissionValidationComplete
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Silences deprecation warnings for calls used below, such as startActivityForResult,
 * BluetoothAdapter.getDefaultAdapter, resources.getColor and the no-argument Handler constructor.
 */
@Suppress("DEPRECATION")
class AppPermissionActivity : AppCompatActivity() {
    private var activityContext: Context? = null
    /**
     * Set from PermissionsController.instance in initialize. initializePermissionInterface
     * dereferences it with !!, so initialize must run first.
     */
    private var permissionsController: PermissionsController? = null
    /**
     * Cached grant results, rewritten by isAllPermissionGranted and initializeAllPermissions. The
     * Bluetooth switch listener and initializePermissionDeniedPermanentlyView read them, so they
     * are only as fresh as the last of those calls.
     */
    private var storagePermission = false
    /**
     * True only when both coarse and fine location are granted.
     */
    private var locationPermission = false
    /**
     * Null when the device has no Bluetooth adapter. The refresh and initialize then only show a
     * toast and skip all switch setup.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Holds exactly one element on every API level, so allMediaPermissions[0], used throughout, is
     * the media permission: READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE below it.
     */
    private var allMediaPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }


    /**
     * Lists coarse location only. Fine location is requested and checked next to it in the
     * location code, but the permanent-denial scans and the result-handler match see coarse alone.
     */
    private var allLocationPermissions =
        arrayListOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Array plus collection gives a two-element array, media first and then coarse location, which
     * isAnyPermissionDeniedPermanently scans.
     */
    private var allAppPermissions =
        allMediaPermissions + allLocationPermissions

    /**
     * Order matters here. initialize sets bluetoothAdapter and permissionsController, which the
     * later steps use. The state refresh must come before the denied-permanently view because it
     * refreshes the grant fields that view reads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_permission)
        // Puts the app name into the description format string.
        findViewById<TextView>(R.id.permissions_page_desc_text).text =
            getString(R.string.permission_page_desc_string,getString(R.string.app_name))
        supportActionBar?.hide()
        initialize()
        initializePermissionInterface()
        initializeListeners()
        initializeStateForPermissionScreen()
        initializePermissionDeniedPermanentlyView()
    }

    /**
     * Stays null unless the controller's activityContext implements PermissionValidationComplete.
     */
    private var permissionValidationComplete: PermissionValidationComplete? =
        null

    /**
     * Result of the last full grant check: media, both location permissions and the Bluetooth
     * condition for the API level.
     */
    private var permissionGranted = false

    // Keeps the bluetooth switch in step with the adapter state
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // An intent without the state extra yields BluetoothAdapter.ERROR, which matches
                // no branch and leaves the switch untouched.
                when (intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )) {
                    // When the adapter is fully off, the switch becomes usable and shows
                    // unchecked. If it was checked, the change fires its listener's unchecked
                    // branch, which calls disable on the already-off adapter and greys out
                    // proceed.
                    BluetoothAdapter.STATE_OFF -> {
                        findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isEnabled =
                            true
                        findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isChecked =
                            false
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isEnabled =
                        false
                    // While the adapter is on, the switch is locked against taps, and its checked
                    // state is left as it is.
                    BluetoothAdapter.STATE_ON -> findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isEnabled =
                        false
                    // When the adapter is turning on, the switch is re-enabled and checked. A
                    // false-to-true change fires the checked listener, so on API 31+ the scan and
                    // connect permissions are requested again.
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isEnabled =
                            true
                        findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isChecked =
                            true
                    }
                }
            }
        }
    }

    /**
     * Each row container forwards taps to its switch, so the whole row acts as a toggle. Bluetooth
     * reacts to checked changes, including ones made in code. Location and media react to clicks
     * only, so refresh-driven isChecked updates on those two never start a request.
     */
    private fun initializeListeners() {
        findViewById<LinearLayout>(R.id.bluetooth_permission_item).setOnClickListener {
            findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).performClick()
        }
        findViewById<LinearLayout>(R.id.location_permission_item).setOnClickListener {
            findViewById<SwitchMaterial>(R.id.location_access_switch).performClick()
        }
        findViewById<LinearLayout>(R.id.media_permission_item).setOnClickListener {
            findViewById<SwitchMaterial>(R.id.media_access_switch).performClick()
        }
        findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // From API 31 (S), checking the switch requests scan and connect. Request code 1
                // is shared with every other request, and onRequestPermissionsResult tells them
                // apart by permission name only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(
                        this@AppPermissionActivity, arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
                        ),
                        1
                    )
                } else {
                    // Below API 31 there is no runtime Bluetooth permission, so checking the
                    // switch asks the system to turn the adapter on. Code 101 is what
                    // onActivityResult matches to uncheck the switch after a refusal. A null
                    // adapter is not equal to false, so no request is made.
                    if (bluetoothAdapter?.isEnabled == false) {
                        val enableBtIntent =
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        startActivityForResult(enableBtIntent, 101)
                    }
                }
                // This uses the cached fields, so proceed can be enabled before the Bluetooth
                // request above has been answered. The button only changes while it shows the
                // proceed label, not change-settings.
                if (storagePermission && locationPermission) {
                    if (findViewById<Button>(R.id.proceed).text == getString(
                            R.string.proceed
                        )
                    ) {
                        enableProceedButton()
                    }
                }
            } else {
                // Unchecking the switch turns the adapter off, not just the permission
                // display. From API 31 that needs the connect permission, which the refresh
                // may uncheck the switch for lacking.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    bluetoothAdapter?.disable()
                }
                // Unchecking greys out proceed unless the button is in change-settings mode, which
                // keeps its active look.
                if (findViewById<Button>(R.id.proceed).text == getString(
                        R.string.proceed
                    )
                ) {
                    disableProceedButton()
                }
            }
        }
        // These are click listeners, so they run after the switch has already flipped. The view
        // methods then either start a request or set isChecked back to the real grant state.
        findViewById<SwitchMaterial>(R.id.location_access_switch).setOnClickListener {
            initializeLocationPermissionView()
        }
        findViewById<SwitchMaterial>(R.id.media_access_switch).setOnClickListener {
            initializeMediaPermissionView()
        }
        // The button's label decides its role. With the proceed label, it opens BluetoothActivity,
        // clearing anything above an existing instance, and only if every grant holds at tap time.
        // Otherwise it opens the app's system settings page, and only while some permission still
        // counts as permanently denied.
        findViewById<Button>(R.id.proceed).setOnClickListener {
            if (findViewById<Button>(R.id.proceed).text == getString(
                    R.string.proceed
                )
            ) {
                if (isAllPermissionGranted()) {
                    val intent = Intent(this@AppPermissionActivity, BluetoothActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            } else {
                if (isAnyPermissionDeniedPermanently()) {
                    goToAppSettingsScreen()
                }
            }
        }
    }

    private fun goToChangeSettingsModal() {
        ChangeSettingModalFragment.showDialog(supportFragmentManager)
    }

    /**
     * A permission counts as permanently denied once it has been asked (its stored flag is true)
     * and the system offers no rationale. Example: media asked and refused with "don't ask again"
     * gives flag true and rationale false, so the result is true. A granted permission also has no
     * rationale, so it counts here too once its flag is set.
     */
    private fun isAnyPermissionDeniedPermanently(): Boolean {
        for (permission in allAppPermissions) {
            if (isFirstTimePermissionRequestDone(permission)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Opens this app's system details page through a package: URI, and any failure to start it is
     * only logged. Code 1 is not matched in onActivityResult, so returning from that page
     * refreshes the screen through onResume.
     */
    private fun goToAppSettingsScreen() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivityForResult(intent, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Handles only code 101, the pre-API-31 enable-Bluetooth request. A refusal unchecks the
     * switch, and through its listener that also greys out proceed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            if (resultCode != RESULT_OK) {
                findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isChecked =
                    false
            }
        }
    }

    /**
     * Runs after the user taps the media switch. If access is not granted, the first tap requests
     * it directly. Later taps request again only while the system would show a rationale;
     * otherwise the switch snaps back, because a request would be refused without a dialog. If
     * access is granted, the switch is re-checked and the change-settings dialog opens.
     */
    private fun initializeMediaPermissionView() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                allMediaPermissions[0]
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The asked-before flag is written only in onRequestPermissionsResult, so the first
            // tap always reaches the system dialog.
            if (!isFirstTimePermissionRequestDone(allMediaPermissions[0])) {
                ActivityCompat.requestPermissions(
                    this,
                    allMediaPermissions,
                    1
                )
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        allMediaPermissions[0]
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        allMediaPermissions,
                        1
                    )
                } else {
                    // Here the permission is denied and can no longer be asked, so this evaluates
                    // to false and undoes the tap's check.
                    findViewById<SwitchMaterial>(R.id.media_access_switch).isChecked =
                        ContextCompat.checkSelfPermission(
                            applicationContext,
                            allMediaPermissions[0]
                        ) == PackageManager.PERMISSION_GRANTED
                }
            }
        } else {
            findViewById<SwitchMaterial>(R.id.media_access_switch).isChecked =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    allMediaPermissions[0]
                ) == PackageManager.PERMISSION_GRANTED
            goToChangeSettingsModal()
        }
    }

    /**
     * Uses the same three-way flow as the media view, but "granted" means both coarse and fine.
     * With only coarse granted, the request branches run again for both permissions.
     */
    private fun initializeLocationPermissionView() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Always true inside this branch, so it restores the checked state that the tap just
            // flipped off.
            findViewById<SwitchMaterial>(R.id.location_access_switch).isChecked =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
            goToChangeSettingsModal()
        } else if (!isFirstTimePermissionRequestDone(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Both location permissions are requested together. The result handler checks
            // permissions[0], which is coarse, to mark the group as asked.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                1
            )
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    1
                )
            } else {
                findViewById<SwitchMaterial>(R.id.location_access_switch).isChecked =
                    ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(
                                applicationContext,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    /**
     * Sets enabled, clickable and focusable together and swaps the colour and background, so the
     * look matches whether the button accepts taps. disableProceedButton is the exact inverse.
     */
    private fun enableProceedButton() {
        findViewById<Button>(R.id.proceed).isEnabled = true
        findViewById<Button>(R.id.proceed).isClickable = true
        findViewById<Button>(R.id.proceed).isFocusable = true
        findViewById<Button>(R.id.proceed).setTextColor(resources.getColor(R.color.white))
        findViewById<Button>(R.id.proceed).background =
            ContextCompat.getDrawable(this, R.drawable.selected_button_background)
    }

    private fun disableProceedButton() {
        findViewById<Button>(R.id.proceed).isEnabled = false
        findViewById<Button>(R.id.proceed).isClickable = false
        findViewById<Button>(R.id.proceed).isFocusable = false
        findViewById<Button>(R.id.proceed).setTextColor(resources.getColor(R.color.disabled_text_color))
        findViewById<Button>(R.id.proceed).background =
            ContextCompat.getDrawable(this, R.drawable.button_disable)
    }

    /**
     * Every request in this class uses code 1, so requests are told apart by their first
     * permission. Example: a location request arrives as [coarse, fine], coarse is in
     * allLocationPermissions, and the location flag is set. A Bluetooth request starts with
     * BLUETOOTH_SCAN and sets no flag. Flags are set whether or not the user granted, which is
     * what later lets a refusal count as permanent.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        // An interrupted request can deliver empty arrays. Then no flag is set and the screen is
        // not refreshed here.
        if (permissions.isNotEmpty() &&
            allMediaPermissions.isNotEmpty()
        ) {
            if (permissions[0] == allMediaPermissions[0]) {
                if (!getPermissionPreferenceForKey(FIRST_TIME_MEDIA_ACCESS_KEY)
                ) {
                    setPermissionPreferenceForKey(FIRST_TIME_MEDIA_ACCESS_KEY, true)
                }
            }
            if (allLocationPermissions.contains(permissions[0])) {
                if (!getPermissionPreferenceForKey(FIRST_TIME_LOCATION_ACCESS_KEY)
                ) {
                    setPermissionPreferenceForKey(FIRST_TIME_LOCATION_ACCESS_KEY, true)
                }
            }
            initializeStateForPermissionScreen()
            initializePermissionDeniedPermanentlyView()
        }
    }

    /**
     * Puts the screen into change-settings mode. It shows the denial message, relabels proceed,
     * gives it the same active look as enableProceedButton, and swaps the denied group's switch
     * for a denied icon. Nothing here undoes this; the next initializeStateForPermissionScreen
     * resets the label, switches and icons.
     */
    private fun changeStateForPermissionDenied(permission: String) {
        findViewById<TextView>(R.id.denied_alert_message_view).visibility = View.VISIBLE
        findViewById<Button>(R.id.proceed).text = getString(R.string.change_settings)
        findViewById<Button>(R.id.proceed).isEnabled = true
        findViewById<Button>(R.id.proceed).isClickable = true
        findViewById<Button>(R.id.proceed).isFocusable = true
        findViewById<Button>(R.id.proceed).setTextColor(resources.getColor(R.color.white))
        findViewById<Button>(R.id.proceed).background =
            ContextCompat.getDrawable(this, R.drawable.selected_button_background)
        // For a permission in neither list, only the shared message and button change.
        if (permission in allMediaPermissions) {
            findViewById<SwitchMaterial>(R.id.media_access_switch).isChecked = false
            findViewById<SwitchMaterial>(R.id.media_access_switch).visibility =
                View.GONE
            findViewById<ImageView>(R.id.media_access_denied_icon).visibility =
                View.VISIBLE
        } else if (permission in allLocationPermissions) {
            findViewById<SwitchMaterial>(R.id.location_access_switch).isChecked =
                false
            findViewById<SwitchMaterial>(R.id.location_access_switch).visibility =
                View.GONE
            findViewById<ImageView>(R.id.location_access_denied_icon).visibility =
                View.VISIBLE
        }
    }

    // Whether the permission has already been asked for once (stored per permission group)
    private fun isFirstTimePermissionRequestDone(permission: String): Boolean {
        var isFirstTimeRequestPermissionDone = false
        // Fine, coarse and background location share one flag, so a single location request marks
        // all three. Any other permission, including the Bluetooth ones, falls through as false
        // and is never treated as asked.
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                isFirstTimeRequestPermissionDone =
                    getPermissionPreferenceForKey(FIRST_TIME_LOCATION_ACCESS_KEY)
            }
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                isFirstTimeRequestPermissionDone =
                    getPermissionPreferenceForKey(FIRST_TIME_LOCATION_ACCESS_KEY)
            }
            Manifest.permission.READ_EXTERNAL_STORAGE -> {
                isFirstTimeRequestPermissionDone =
                    getPermissionPreferenceForKey(FIRST_TIME_MEDIA_ACCESS_KEY)
            }
            Manifest.permission.READ_MEDIA_IMAGES -> {
                isFirstTimeRequestPermissionDone =
                    getPermissionPreferenceForKey(FIRST_TIME_MEDIA_ACCESS_KEY)
            }
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                isFirstTimeRequestPermissionDone =
                    getPermissionPreferenceForKey(FIRST_TIME_LOCATION_ACCESS_KEY)
            }
        }
        return isFirstTimeRequestPermissionDone
    }

    /**
     * Rebuilds the screen from live grants. It sets proceed's enabled look, makes every switch
     * visible, hides every denied icon, then checks each switch to match its grant. Setting the
     * Bluetooth switch last can fire its checked listener when the value changes. Without an
     * adapter, only a toast is shown.
     */
    private fun initializeStateForPermissionScreen() {
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth Not Supported In this Device", Toast.LENGTH_LONG)
                .show()
        } else {
            // The text is reset to proceed first, so the check below reduces to the grant check.
            // initializePermissionDeniedPermanentlyView may switch the text to change-settings
            // afterwards.
            findViewById<Button>(R.id.proceed).text = getString(R.string.proceed)
            // isAllPermissionGranted also refreshes storagePermission and locationPermission.
            // initializePermissionDeniedPermanentlyView reads those fields, so this must run
            // before it.
            if (!isAllPermissionGranted() &&
                findViewById<Button>(R.id.proceed).text == getString(
                    R.string.proceed
                )
            ) {
                disableProceedButton()
            } else {
                enableProceedButton()
            }
            showAllSwitch()
            hideDeniedIcons()
            val storageAccess =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    allMediaPermissions[0]
                ) == PackageManager.PERMISSION_GRANTED
            val locationAccess =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
            // From API 31 the Bluetooth switch reflects the scan and connect grants; below that it
            // reflects whether the adapter is on. The !! relies on the null check above.
            val isEnabled =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(
                                applicationContext,
                                Manifest.permission.BLUETOOTH_SCAN
                            ) == PackageManager.PERMISSION_GRANTED
                } else {
                    bluetoothAdapter!!.isEnabled
                }
            findViewById<SwitchMaterial>(R.id.media_access_switch).isChecked = storageAccess
            findViewById<SwitchMaterial>(R.id.location_access_switch).isChecked = locationAccess
            findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).isChecked = isEnabled
        }
    }

    /**
     * Checks media, then coarse location. For each one that was asked, has no rationale, and is
     * not granted according to the cached fields, it switches to change-settings mode. Example:
     * media granted and location refused permanently gives storagePermission true and
     * locationPermission false, so only the location row gets the denied icon. Below API 23 (M)
     * nothing is checked.
     */
    private fun initializePermissionDeniedPermanentlyView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val allPermissions = ArrayList<String>()
            allPermissions.addAll(allMediaPermissions)
            allPermissions.addAll(allLocationPermissions)
            for (permission in allPermissions) {
                if (isFirstTimePermissionRequestDone(permission)) {
                    // This is the activity's own rationale check, available from API 23, which is
                    // why the version guard is there.
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        if (permission in allMediaPermissions) {
                            if (!storagePermission) {
                                changeStateForPermissionDenied(permission)
                            }
                        } else if (!locationPermission && allLocationPermissions.contains(
                                permission
                            )
                        ) {
                            changeStateForPermissionDenied(permission)
                        }
                    }
                }
            }
        }
    }

    private fun showAllSwitch() {
        findViewById<SwitchMaterial>(R.id.media_access_switch).visibility =
            View.VISIBLE
        findViewById<SwitchMaterial>(R.id.location_access_switch).visibility =
            View.VISIBLE

        findViewById<SwitchMaterial>(R.id.bluetooth_access_switch).visibility =
            View.VISIBLE
    }

    /**
     * Also hides the Bluetooth denied icon, which changeStateForPermissionDenied never shows.
     */
    private fun hideDeniedIcons() {
        findViewById<ImageView>(R.id.media_access_denied_icon).visibility =
            View.GONE
        findViewById<ImageView>(R.id.location_access_denied_icon).visibility =
            View.GONE

        findViewById<ImageView>(R.id.bluetooth_access_denied_icon).visibility =
            View.GONE
        findViewById<TextView>(R.id.denied_alert_message_view).visibility =
            View.GONE
    }


    /**
     * Refreshes storagePermission and locationPermission as a side effect, then combines them with
     * the Bluetooth condition. From API 31 that condition is the scan and connect grants; below
     * it, the adapter must be on, and a null adapter counts as off. Example below 31 with media
     * and both locations granted but Bluetooth off: true, true and false give false.
     */
    private fun isAllPermissionGranted(): Boolean {
        storagePermission = ContextCompat.checkSelfPermission(
            applicationContext,
            allMediaPermissions[0]
        ) == PackageManager.PERMISSION_GRANTED
        locationPermission = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val isEnabled =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) == PackageManager.PERMISSION_GRANTED

            permissionGranted = storagePermission && locationPermission && isEnabled
            return permissionGranted
        } else {
            val isEnabled = bluetoothAdapter?.isEnabled == true
            permissionGranted = storagePermission && locationPermission && isEnabled
        }
        return permissionGranted
    }

    /**
     * Same computation as isAllPermissionGranted, without a return value. It is called only from
     * initialize, and only when an adapter exists, which is what makes the !! below hold.
     */
    private fun initializeAllPermissions() {
        storagePermission = ContextCompat.checkSelfPermission(
            applicationContext,
            allMediaPermissions[0]
        ) == PackageManager.PERMISSION_GRANTED
        locationPermission = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val isEnabled =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) == PackageManager.PERMISSION_GRANTED

            permissionGranted = storagePermission && locationPermission && isEnabled
        } else {
            val isEnabled = bluetoothAdapter!!.isEnabled
            permissionGranted = storagePermission && locationPermission && isEnabled
        }
    }

    /**
     * Must run first in onCreate. With no adapter, the receiver is not registered here and the
     * grant fields stay false. The later unregister calls then raise IllegalArgumentException,
     * which is caught and logged.
     */
    private fun initialize() {
        permissionsController = PermissionsController.instance
        activityContext = permissionsController!!.activityContext
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth Not Supported In this Device", Toast.LENGTH_LONG)
                .show()
        } else {
            customRegisterReceiver()
            initializeAllPermissions()
        }
    }

    /**
     * Called from initialize and on every window focus change, so registration can happen
     * repeatedly. An IllegalArgumentException from it is only logged.
     */
    private fun customRegisterReceiver() {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        try {
            registerReceiver(mReceiver, filter)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the controller's activity context as the completion callback only when it implements
     * that interface.
     */
    private fun initializePermissionInterface() {
        val context = permissionsController!!.activityContext
        if (context is PermissionValidationComplete) {
            permissionValidationComplete = context
        }
    }

    /**
     * A key that was never written reads as false, meaning the group has not been asked yet.
     */
    private fun getPermissionPreferenceForKey(
        permissionKey: String
    ): Boolean {
        return getSharedPreferences("PRINTER_FILE", MODE_PRIVATE).getBoolean(
            permissionKey,
            false
        )
    }

    /**
     * apply writes to disk in the background, but the in-memory value is visible to the next
     * getBoolean right away, which the rebuild after a result depends on.
     */
    private fun setPermissionPreferenceForKey(
        permissionKey: String,
        permissionAccess: Boolean
    ) {
        getSharedPreferences("PRINTER_FILE", MODE_PRIVATE).edit().putBoolean(
            permissionKey,
            permissionAccess
        ).apply()
    }

    /**
     * The same two-step rebuild runs in onStart, onResume, after permission results and after
     * focus is gained, always state first and denied view second.
     */
    override fun onStart() {
        super.onStart()
        initializeStateForPermissionScreen()
        initializePermissionDeniedPermanentlyView()
    }


    /**
     * Unregistering here and again in onDestroy means the second call often finds no registration;
     * the catch absorbs the resulting exception.
     */
    override fun onStop() {
        super.onStop()
        customUnRegisterReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        customUnRegisterReceiver()
    }

    /**
     * Registers again on every focus change, gained or lost, because onStop unregistered the
     * receiver. When focus returns, for example after a system permission dialog closes, the
     * screen is rebuilt once more after one second on the main thread.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        customRegisterReceiver()
        if (hasFocus) {
            Handler().postDelayed({
                initializeStateForPermissionScreen()
                initializePermissionDeniedPermanentlyView()
            },
                1000L
            )
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Back closes this activity and those below it in the task instead of returning to an earlier
     * screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
        initializeStateForPermissionScreen()
        initializePermissionDeniedPermanentlyView()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun customUnRegisterReceiver() {
        try {
            unregisterReceiver(mReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Keys for the asked-before flags in PRINTER_FILE. Despite the word "granted" in their names,
     * each flag is set after any answer, whether granted or refused.
     */
    companion object {
        private const val FIRST_TIME_MEDIA_ACCESS_KEY = "first_media_permission_access_granted"
        private const val FIRST_TIME_LOCATION_ACCESS_KEY = "first_location_permission_access_granted"
    }
}
