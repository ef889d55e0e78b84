package com.talvenia.gofrugalprinters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class PrinterDetailHolder extends RecyclerView.ViewHolder {

    TextView pName;
    TextView ipAddress;
    ImageView type;

    PrinterDetailHolder(View view){
        super(view);
        pName = view.findViewById(R.id.tv_bluetooth_device_name);
        ipAddress = view.findViewById(R.id.ip_address);
        type = view.findViewById(R.id.printerType);

    }
}
