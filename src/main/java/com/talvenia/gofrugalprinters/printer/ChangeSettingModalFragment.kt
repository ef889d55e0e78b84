/*
 * Shows a title-less modal that offers to open this app's system App Info page or to cancel.
 * showDialog creates and shows it, and onCreateDialog supplies the dialog. onCreateView inflates
 * the layout and styles the window, onViewCreated wires the two buttons, and onResume sets the
 * width from the orientation. Both buttons end by dismissing the dialog.
 */
package com.talvenia.gofrugalprinters.printer

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.talvenia.gofrugalprinters.R

class ChangeSettingModalFragment : DialogFragment() {
        companion object {
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            ChangeSettingModalFragment().show(fragmentManager, "")
        }
    }

    /**
     * Treats every orientation that is not landscape as portrait, including an undefined one.
     */
    fun isPortrait(): Boolean {
        return resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Launches App Info and then closes the dialog; if the launch throws, the error is only
        // printed and the dialog still closes.
        requireView().findViewById<TextView>(R.id.change_settings).setOnClickListener {
            goToAppSettingsScreen()
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.cancel_change_settings).setOnClickListener {
            dismiss()
        }
    }

    private fun goToAppSettingsScreen() {
        try {
            //Open the specific App Info page:
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The Uri takes the form package:<this app's package name>, which selects this app's
            // own App Info page.
            intent.data = Uri.fromParts("package", activity?.getPackageName(), null)
            startActivityForResult(intent, 1)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Taps outside no longer close the dialog, but back still does, because the onBackPressed
        // override in onCreateDialog calls dismiss directly.
        isCancelable = false
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.fragment_change_setting_modal, container, false)
        dialog!!.window!!.setBackgroundDrawableResource(R.drawable.ic_rounded_background)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                this@ChangeSettingModalFragment.dismiss()
            }
        }
    }

    /**
     * Sizing runs on every resume, so the width is worked out again after returning from App Info.
     */
    override fun onResume() {
        super.onResume()
        setScreenSize()
    }

    private fun setScreenSize() {
        val displayMetrics = resources.displayMetrics
        // Example: a 1080 px wide portrait screen gives 810 px, and a 1920 px wide landscape
        // screen gives 768 px.
        val width = if (isPortrait()) {
            (displayMetrics.widthPixels * 0.75).toInt()
        } else {
            (displayMetrics.widthPixels * 0.4).toInt()
        }
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

}
