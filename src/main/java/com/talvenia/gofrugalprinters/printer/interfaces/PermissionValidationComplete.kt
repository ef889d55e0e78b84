/*
 * Declares a one-method callback interface that receives the calling Activity and returns nothing.
 */
package com.talvenia.gofrugalprinters.printer.interfaces

import android.app.Activity

interface PermissionValidationComplete {
    fun goToHomeActivity(currentActivity: Activity)
}
