/*
 * Holds a row's name, address and type views for RecyclerAdapter. It also keeps the name field's
 * layout params, padding and text size from the inflated layout, so a row restyled as a printer
 * can be reset when it is rebound to a non-printer.
 */
package com.talvenia.gofrugalprinters;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class PrinterDetailHolder extends RecyclerView.ViewHolder {

    TextView pName;
    TextView ipAddress;
    ImageView type;
    // the name's look from the layout, for a row that shows no printer
    ViewGroup.LayoutParams nameParams;
    Rect namePadding;
    float nameTextSize;

    PrinterDetailHolder(View view){
        super(view);
        pName = view.findViewById(R.id.tv_bluetooth_device_name);
        ipAddress = view.findViewById(R.id.ip_address);
        type = view.findViewById(R.id.printerType);
        nameParams = pName.getLayoutParams();
        namePadding = new Rect(pName.getPaddingLeft(), pName.getPaddingTop(), pName.getPaddingRight(), pName.getPaddingBottom());
        // In pixels, matching the COMPLEX_UNIT_PX used when it is restored.
        nameTextSize = pName.getTextSize();

    }
}
