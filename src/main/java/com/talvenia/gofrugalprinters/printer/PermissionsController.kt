/*
 * Holds one shared activity context and its application context, reached through the instance
 * property; initialize and updateContext both replace the pair.
 */
package com.talvenia.gofrugalprinters.printer

import android.content.Context

class PermissionsController {
    var activityContext: Context? = null
    var applicationContext: Context? = null

    fun initialize(activityContext: Context?) {
        updateContext(activityContext)
    }

    fun updateContext(context: Context?) {
        activityContext = context
        // A null context throws here, after activityContext has already been set to null.
        applicationContext = context!!.applicationContext
    }


    companion object {
        private var permissionsController: PermissionsController? = PermissionsController()

        @JvmStatic
        val instance: PermissionsController
            get() {
                // The field starts filled, so this only builds a new controller if the field was
                // set to null.
                if (permissionsController == null) {
                    permissionsController = PermissionsController()
                }
                return permissionsController!!
            }
    }


}
