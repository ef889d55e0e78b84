/*
 * Shows a non-cancelable progress popup with a message and an optional header, both read from the
 * arguments Bundle. showDialog attaches the arguments and calls the overridden show, which adds
 * the fragment in a transaction committed with state loss allowed and logs any
 * IllegalStateException instead of throwing. After the view is created, initializeViews hides or
 * shows the header, and onResume sets the window width to the full screen in portrait or 40% of it
 * in landscape.
 */
package com.talvenia.gofrugalprinters

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class CustomProgressFragment : DialogFragment() {

    var pStatus : Int = 15
    private var header: String = ""
    private var message: String = ""
    private val handler = Handler()
    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pairProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing keys become empty strings, so with no "header" key the header stays hidden.
            header = it.getString("header") ?: ""
            message = it.getString("message") ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The no-title feature has to be requested before the layout is inflated, and isCancelable
        // false means outside touches and back don't close the popup.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        isCancelable = false
        return inflater.inflate(R.layout.custom_progress_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pairProgress = view.findViewById(R.id.pairProgress)
        initializeViews()
    }

    private fun initializeViews() {
        // The header starts hidden and appears only when non-empty; in that case the message text
        // is set to 16 sp.
        view?.findViewById<TextView>(R.id.progress_popup_header)?.visibility = View.GONE
        if (header.isNotEmpty()) {
            view?.findViewById<TextView>(R.id.progress_popup_header)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.progress_popup_header)?.text = header
            view?.findViewById<TextView>(R.id.progress_popup_message)?.textSize = 16F
        }
        view?.findViewById<TextView>(R.id.progress_popup_message)?.text = message
    }

    override fun onResume() {
        super.onResume()
        setScreenSize()
    }

    val isPortrait: Boolean
        get() = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    private fun setScreenSize() {
        val displaymetrics = resources.displayMetrics
        // In portrait the popup spans the full width, e.g. 1080 px; in landscape a 2340 px screen
        // gives 936 px.
        val width: Int = if (isPortrait) {
            displaymetrics.widthPixels
        } else {
            (displaymetrics.widthPixels * 0.4).toInt()
        }
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, tag: String, bundle: Bundle) {
            val dialog = CustomProgressFragment()
            dialog.arguments = bundle
            dialog.show(fragmentManager, tag)
        }
    }
    /**
     * commitAllowingStateLoss lets the popup be added even after the activity has saved its state,
     * but then the addition isn't kept if that state is restored.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }
}
