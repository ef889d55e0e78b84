/*
 * Shows a non-cancelable popup whose texts and mode come from the arguments Bundle passed to
 * showDialog, and sends the user's choice to the host activity through
 * OnFragmentInteractionListener, which onAttach requires. The positive button's label picks the
 * action: "Disconnect" and "Connect" go straight to the listener, while "Ok" first stores the
 * chosen print width under PRINT_INCH in the PRINTER_FILE shared preferences and then asks the
 * listener to refresh. The negative button reports failure to completionHandler. In list mode a
 * two-choice radio group replaces the description and is preselected from the stored width.
 * onResume sizes the window to a share of the screen width.
 */
package com.talvenia.gofrugalprinters

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.jetbrains.anko.textColor

class CustomPopupFragment : DialogFragment() {

    /**
     * These fields are filled from the arguments in onCreate; without arguments they keep these
     * empty or false defaults.
     */
    var popupHeader: String = ""
    var popupDescription: String = ""
    var popupPositiveText: String = ""
    var positiveTextColor: String = ""
    var isListType: Boolean = false
    var shouldDefaultSelectList: Boolean = false
    /**
     * Set by showDialog directly rather than through the Bundle; the negative button calls
     * onFailure on it and the "Ok" path hands it to the listener.
     */
    var completionHandler: CompletionHandler<Boolean>? = null
    /**
     * Held only between onAttach and onDetach; outside that window every listener?. call is
     * skipped without error.
     */
    private var listener: OnFragmentInteractionListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys are the companion constants; a boolean key that is absent reads as false.
        arguments?.let {
            popupHeader = it.getString(POPUP_HEADER).toString()
            popupDescription = it.getString(POPUP_DESCRIPTION).toString()
            popupPositiveText = it.getString(POPUP_POSITIVE_TEXT).toString()
            positiveTextColor = it.getString(POSITIVE_TEXT_COLOR).toString()
            isListType = it.getBoolean(IS_LIST_TYPE, false)
            shouldDefaultSelectList = it.getBoolean(SHOULD_DEFAULT_SELECT_LIST, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this runs before
        // inflation; with isCancelable false the popup closes only through its buttons or the
        // overridden back press.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        isCancelable = false
        val v =  inflater.inflate(R.layout.printer_app_popup, container, false)
        // The rounded drawable replaces the default window background so the layout's corners are
        // visible.
        dialog!!.window!!.setBackgroundDrawableResource(R.drawable.ic_rounded_background)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews()
    }

    /**
     * An absent key returns "EMPTY_STRING", which initializeRadioButtonStatus treats like any
     * non-TWO value, that is, as three inches.
     */
    private fun getPreference(key: String): String? {
        val sharedPreferences = requireContext().getSharedPreferences("PRINTER_FILE",
            Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, "EMPTY_STRING")
    }

    /**
     * apply() writes to disk asynchronously, but the new value is visible at once to later
     * getPreference calls.
     */
    private fun setPreference(key:String, value: String) {
        val sharedPreferences = requireContext().getSharedPreferences("PRINTER_FILE",
            Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.let {
            it.putString(key, value)
            it.apply()
        }
    }

    private fun initializeViews() {
        view?.findViewById<TextView>(R.id.popup_positive_button)?.setOnClickListener {
            // The label is trimmed before the exact, case-sensitive match; a label matching none
            // of the three branches just dismisses.
            when (popupPositiveText.trim()) {
                "Disconnect"-> {
                    listener?.disconnectCurrentPrinter()
                }
                "Connect"-> {
                    listener?.connectCurrentPrinter()
                }
                "Ok" -> {
                    // radio_one is labelled 3" and radio_two 2"; if neither is checked PRINT_INCH
                    // stays unchanged, yet the listener is still called.
                    if (view?.findViewById<RadioButton>(R.id.radio_one)?.isChecked == true) {
                        setPreference("PRINT_INCH", "Three")
                    } else if (view?.findViewById<RadioButton>(R.id.radio_two)?.isChecked == true) {
                        setPreference("PRINT_INCH", TWO)
                    }
                    // The preference is written before these two listener calls run.
                    listener?.updateCheckedPrinter()
                    listener?.updateConfiguredPrinterData(completionHandler)
                }
            }
            // Runs after every branch, including an unmatched label.
            dismiss()
        }
        view?.findViewById<TextView>(R.id.popup_negative_button)?.setOnClickListener {
            // Cancelling is reported as a failure carrying a bare Throwable with no message.
            completionHandler?.onFailure(Throwable())
            dismiss()
        }
        view?.findViewById<TextView>(R.id.popup_header)?.text = popupHeader
        view?.findViewById<TextView>(R.id.popup_description)?.text = popupDescription
        view?.findViewById<TextView>(R.id.popup_positive_button)?.text = popupPositiveText
        // Only the exact lowercase string "red" selects red; anything else, including an empty
        // string, uses the accent colour.
        if (positiveTextColor == "red") {
            view?.findViewById<TextView>(R.id.popup_positive_button)?.textColor = resources.getColor(R.color.red)
        } else {
            view?.findViewById<TextView>(R.id.popup_positive_button)?.textColor = resources.getColor(R.color.colorAccent)
        }
        if (isListType) {
            view?.findViewById<RadioGroup>(R.id.radio_group)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.popup_description)?.visibility = View.GONE
            view?.findViewById<RadioButton>(R.id.radio_one)?.text =  "3\""
            view?.findViewById<RadioButton>(R.id.radio_two)?.text =  "2\""
            initializeRadioButtonStatus()
        } else {
            view?.findViewById<TextView>(R.id.popup_description)?.visibility = View.VISIBLE
            view?.findViewById<RadioGroup>(R.id.radio_group)?.visibility = View.GONE
        }
    }

    private fun initializeRadioButtonStatus() {
        // When shouldDefaultSelectList is true the stored width is ignored and 3" is always
        // preselected.
        if (!shouldDefaultSelectList) {
            val printInch = getPreference("PRINT_INCH")
            // For example, a stored "Two" checks radio_two, while a stored "Three" or the
            // missing-key value "EMPTY_STRING" checks radio_one.
            if (printInch == TWO) {
                view?.findViewById<RadioButton>(R.id.radio_one)?.isChecked = false
                view?.findViewById<RadioButton>(R.id.radio_two)?.isChecked = true
            } else {
                view?.findViewById<RadioButton>(R.id.radio_one)?.isChecked = true
                view?.findViewById<RadioButton>(R.id.radio_two)?.isChecked = false
            }
        } else {
            view?.findViewById<RadioButton>(R.id.radio_one)?.isChecked = true
            view?.findViewById<RadioButton>(R.id.radio_two)?.isChecked = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching throw, so the popup can't
        // be shown from it.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return object : Dialog(requireActivity(), theme) {
            // Back press closes the whole fragment, not just this dialog
            override fun onBackPressed() {
                this@CustomPopupFragment.dismiss()
            }
        }
    }

    /**
     * The width is reapplied on each resume, so it follows an orientation change.
     */
    override fun onResume() {
        super.onResume()
        setScreenSize()
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    val isPortrait: Boolean
        get() = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    private fun setScreenSize() {
        val displaymetrics = resources.displayMetrics
        // For example, a 1080 px wide portrait screen gives 972 px, and a 2340 px landscape screen
        // gives 936 px.
        val width: Int = if (isPortrait) {
            (displaymetrics.widthPixels * 0.9).toInt()
        } else {
            (displaymetrics.widthPixels * 0.4).toInt()
        }
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The host activity implements these; the positive button's label decides which ones are
     * called.
     */
    interface OnFragmentInteractionListener {
        fun updateCheckedPrinter()
        fun disconnectCurrentPrinter()
        fun connectCurrentPrinter()
        fun updateConfiguredPrinterData(completionHandler: CompletionHandler<Boolean>?)
    }

    companion object {
        /**
         * This is the stored value for two inches; three inches is stored as the literal "Three".
         */
        const val TWO = "Two"
        var ACTIVITY_ORIENTATION = 0
        /**
         * The bundle should use the key constants below; the tag is passed unchanged to show.
         */
        @JvmStatic
        fun showDialog(
            fragmentManager: FragmentManager,
            bundle: Bundle,
            completionHandler: CompletionHandler<Boolean>?,
            tag: String
        ) {
            val dialog = CustomPopupFragment()
            dialog.arguments = bundle
            dialog.completionHandler = completionHandler
            dialog.show(fragmentManager, tag)
        }

        const val POPUP_HEADER = "popup_header"
        const val POPUP_DESCRIPTION = "popup_description"
        const val POPUP_POSITIVE_TEXT = "popupPositiveText"
        const val POSITIVE_TEXT_COLOR = "positive_text_color"
        const val IS_LIST_TYPE = "isListType"
        const val SHOULD_DEFAULT_SELECT_LIST = "shouldDefaultSelectList"
    }
}
