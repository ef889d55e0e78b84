// Stand-in for the two members of the Anko library (org.jetbrains.anko) that the app calls; no registry here
// serves Anko. bundleOf hands on to androidx core-ktx's bundleOf.
package org.jetbrains.anko

import android.os.Bundle
import android.widget.TextView

fun bundleOf(vararg params: Pair<String, Any?>): Bundle = androidx.core.os.bundleOf(*params)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
