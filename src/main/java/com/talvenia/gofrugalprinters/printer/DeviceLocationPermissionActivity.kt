/*
 * Holds the user on this screen while device location is off, explains why location is needed, and
 * opens the system location settings when Allow is tapped. It finishes as soon as the GPS or
 * network provider is on. That check runs in onStart and on each window focus change, which covers
 * returning from settings. onCreate takes the activity context from the shared
 * PermissionsController and keeps it as the listener that moves on to the home screen if it
 * implements PermissionValidationComplete. Back closes the whole task.
 */
package com.talvenia.gofrugalprinters.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.talvenia.gofrugalprinters.R
import com.talvenia.gofrugalprinters.printer.interfaces.PermissionValidationComplete

class DeviceLocationPermissionActivity : AppCompatActivity() {
    private var activityContext: Context? = null
    private var permissionsController: PermissionsController? = null
    /**
     * Stays null unless the controller's activity context implements PermissionValidationComplete;
     * calls through it are null-safe.
     */
    private var permissionValidationComplete: PermissionValidationComplete? = null
    /**
     * These three hold the results of the last isAllPermissionGranted call.
     */
    private var permissionGranted = false
    private var locationPermission = false
    private var storagePermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_service)
        supportActionBar?.hide()
        // Puts the app name into the placeholder of the description string.
        findViewById<TextView>(R.id.location_permission_page_desc).text = getString(R.string.location_permission_description, getString(R.string.app_name))
        initialize()
        findViewById<Button>(R.id.location_allow).setOnClickListener { goToLocationSettings() }
    }

    private fun initialize() {
        permissionsController = PermissionsController.instance
        activityContext = permissionsController!!.activityContext

        //From activity context get the interface, which contains listener function of PermissionValidationComplete
        if (activityContext is PermissionValidationComplete) {
            permissionValidationComplete = activityContext as PermissionValidationComplete
        }
    }

    override fun onBackPressed() {
        // Finishes this activity and every activity below it in the same task, so the user cannot
        // go back to a screen that expects location to be on.
        finishAffinity()
    }

    override fun onStart() {
        super.onStart()
        // Covers the case where location was already on, or was turned on while this activity was
        // stopped.
        if (checkIfLocationIsEnabled()) {
            finish()
        }
    }


    private fun gotoAppPermissionScreen() {
        val intent = Intent(this, AppPermissionActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun checkIfLocationIsEnabled(): Boolean {
        val lm = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false

        // Each provider is checked in its own try, so an exception from one still lets the other
        // count; a check that fails counts as off.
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

        return network_enabled || gps_enabled
    }

    /**check all the required is granted or not**/
    private fun isAllPermissionGranted(): Boolean {
        storagePermission = ContextCompat.checkSelfPermission(applicationContext, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        locationPermission =
            (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        // Needs storage read access, both coarse and fine location, and Bluetooth switched on.
        permissionGranted = (storagePermission && locationPermission && BluetoothAdapter.getDefaultAdapter().isEnabled)
        return permissionGranted
    }

    private fun goToLocationSettings() {
        val locationIntent = Intent(ACTION_LOCATION_SOURCE_SETTINGS)
        try {
            startActivity(locationIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            // Reached when no settings screen can handle the intent; the user is told to turn
            // location on by hand.
            Toast.makeText(applicationContext, "Navigate to device settings and enable location feature.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Runs when focus is gained and when it is lost, before the superclass call; the focus
        // gained after the settings screen closes is what finishes this screen.
        if (checkIfLocationIsEnabled()) {
            finish()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**Last validation complete, flow will move to printer home page screen**/
    private fun checkAppRequiredPermissions() {
        // With location off nothing happens. With it on, the home screen opens only when every
        // required permission is granted; otherwise the app permission screen opens.
        if (checkIfLocationIsEnabled()) { /**check all the app required permission is enabled or not**/
            if (isAllPermissionGranted()) {
                permissionValidationComplete?.goToHomeActivity(this)
            } else {
                gotoAppPermissionScreen()
            }
        }
    }

}
