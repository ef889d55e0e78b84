/*
 * Singleton holding the application context, the current BluetoothActivity and a
 * PermissionsController built lazily from PermissionsController.instance. updateActivityContext
 * stores the activity before it fetches the controller, so the first fetch initializes the
 * controller with that activity, and each later activity is passed on through updateContext.
 */
package com.talvenia.gofrugalprinters

import android.content.Context
import com.talvenia.gofrugalprinters.printer.PermissionsController

object AppContext {
    private var context: AppContext? = null
    private var applicationContext: Context? = null
    var activityContext: BluetoothActivity? = null
    private var permissionsController: PermissionsController? = null
    fun instance(applicationContext: Context): AppContext {
        // Only the first call stores the application context; later calls return the same object
        // and ignore their argument.
        if (context == null) {
            context = this
            updateApplicationContext(applicationContext)
        }
        return context!!
    }

    private fun updateApplicationContext(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    fun activityContext(): BluetoothActivity? {
        return activityContext
    }



    fun permissionsController(): PermissionsController {
        if (permissionsController == null) {
            permissionsController = PermissionsController.instance
            permissionsController!!.initialize(activityContext())
        }
        return permissionsController!!
    }

    fun updateActivityContext(activityContext: BluetoothActivity) {
        this.activityContext = activityContext
        permissionsController().updateContext(activityContext)
    }
}
