/*
 * Holds two print settings, line feed and buffer clear, stored as "TRUE"/"FALSE" strings in the
 * "PRINTER_FILE" preferences, and sends the user away whenever location, storage or Bluetooth
 * access is missing. onCreate sets the switches from the stored values and wires row taps to flip
 * them; each flip fires the switch listener, which saves the new value. On every onStart,
 * requestRuntimePermission checks location services first and then the runtime permissions,
 * opening a permission screen and finishing this one when either check fails.
 */
package com.talvenia.gofrugalprinters.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.talvenia.gofrugalprinters.R
import com.talvenia.gofrugalprinters.printer.AppPermissionActivity
import com.talvenia.gofrugalprinters.printer.DeviceLocationPermissionActivity

class SettingsActivity : AppCompatActivity() {
    private var storagePermission = false
    private var permissionGranted = false
    private var locationPermission = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_settings)
        val pref = this.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE)
        // Both switch listeners share this one editor; each apply() saves the single value just
        // put.
        val editor = pref.edit()
        var line_enable = getPreference("FEED_LINE_ENABLE")
        var buffer_enable = getPreference("BUFFER_CLEAR_ENABLE")
        // Only "TRUE" or "FALSE" change the switch; a missing key returns "EMPTY_STRING", so the
        // switch keeps its layout default and nothing is saved until the user toggles it.
        if (line_enable=="TRUE")
            findViewById<SwitchCompat>(R.id.line_feed_toggleButton).setChecked(true)
        else if (line_enable=="FALSE")
            findViewById<SwitchCompat>(R.id.line_feed_toggleButton).setChecked(false)
        if (buffer_enable=="TRUE")
            findViewById<SwitchCompat>(R.id.buffer_clear_toggleButton).setChecked(true)
        else if (buffer_enable=="FALSE")
            findViewById<SwitchCompat>(R.id.buffer_clear_toggleButton).setChecked(false)
        // Tapping the whole row inverts the switch, which fires its change listener below and so
        // saves the value the same way as tapping the switch itself.
        findViewById<ConstraintLayout>(R.id.feed_layout).setOnClickListener{
            findViewById<SwitchCompat>(R.id.line_feed_toggleButton).setChecked(!findViewById<SwitchCompat>(R.id.line_feed_toggleButton).isChecked)
        }
        findViewById<ConstraintLayout>(R.id.clear_buffer).setOnClickListener{
            findViewById<SwitchCompat>(R.id.buffer_clear_toggleButton).setChecked(!findViewById<SwitchCompat>(R.id.buffer_clear_toggleButton).isChecked)
        }

        findViewById<SwitchCompat>(R.id.line_feed_toggleButton).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                //toggle is enabled
                editor.putString("FEED_LINE_ENABLE", "TRUE");
                editor.apply();
            } else {
                //toggle is disabled
                editor.putString("FEED_LINE_ENABLE", "FALSE");
                editor.apply();
            }
        }
        findViewById<SwitchCompat>(R.id.buffer_clear_toggleButton).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                //toggle is enabled
                editor.putString("BUFFER_CLEAR_ENABLE", "TRUE");
                editor.apply();
            } else {
                //toggle is disabled
                editor.putString("BUFFER_CLEAR_ENABLE", "FALSE");
                editor.apply();
            }
        }
        findViewById<ImageView>(R.id.back_icon_setting).setOnClickListener{
            onBackPressed()
        }
    }
    private fun getPreference(key: String): String {
        val sharedPreferences =
            this.getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE)
        // The default is non-null, so a missing key yields "EMPTY_STRING" rather than a null for
        // !! to reject.
        return sharedPreferences.getString(key, "EMPTY_STRING")!!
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
    override fun onStart() {
        super.onStart()
        // A true result means another screen was started and this one was finished.
        if (requestRuntimePermission()) return
    }
    /**
     * Returns true when it navigated away. From API 33 storage means READ_MEDIA_IMAGES, before
     * that READ_EXTERNAL_STORAGE; location needs both the coarse and the fine grant. From API 31
     * Bluetooth needs the CONNECT and SCAN grants, while older versions only check that the
     * default adapter is switched on.
     */
    fun requestRuntimePermission(): Boolean {
        val storage_permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        storagePermission = ContextCompat.checkSelfPermission(
            applicationContext,
            storage_permission
        ) == PackageManager.PERMISSION_GRANTED
        locationPermission = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        permissionGranted = storagePermission && locationPermission
        val isBluetoothPermissionEnabled: Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                BluetoothAdapter.getDefaultAdapter().isEnabled
            }

        // Location services are checked before permissions, so with both providers off the device
        // screen opens even when every permission is granted.
        if (!checkIfLocationIsEnabled()) {
            gotoDevicePermissionScreen()
            return true
        }
        // permission not granted
        if (!locationPermission || !storagePermission || !isBluetoothPermissionEnabled) {
            gotoAppPermissionScreen()
            return true
        }
        return false
    }
    /**
     * Both navigation helpers finish this activity, so going back from the permission screen does
     * not return here.
     */
    private fun gotoDevicePermissionScreen() {
        val intent = Intent(this, DeviceLocationPermissionActivity::class.java)
        startActivity(intent)
        finish()
    }
    private fun gotoAppPermissionScreen() {
        val intent = Intent(this, AppPermissionActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Each provider is queried in its own try block, so an exception from one leaves it counted as
     * off while the other is still checked; location counts as enabled when either GPS or network
     * is on.
     */
    fun checkIfLocationIsEnabled(): Boolean {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return gps_enabled || network_enabled
    }
}
