/*
 * Shows a list of PrinterDetails in RecyclerView rows using the Bluetooth device row layout, and
 * forwards a click on any row to the owning BluetoothActivity. Binding sets the name and address,
 * then picks the look from isPrinterDevice. Non-printers get the name field's cached layout values
 * and a Bluetooth icon. Printers get a weighted name field, a text size based on orientation and a
 * printer icon. Both branches set every value the other one changes, so a recycled row does not
 * keep the look of its previous item.
 */
package com.talvenia.gofrugalprinters;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class RecyclerAdapter extends RecyclerView.Adapter<PrinterDetailHolder>{

   private List<PrinterDetails> printerDetailsList;
   private boolean isPortrait = false;
   private BluetoothActivity bluetoothActivity;


    public RecyclerAdapter(List<PrinterDetails>printerDetailsList,BluetoothActivity activity){
        this.printerDetailsList = printerDetailsList;
        this.bluetoothActivity = activity;
        // Read once, from the application context. Any orientation other than landscape counts as
        // portrait.
        int screenOrientation = bluetoothActivity.getApplicationContext().getResources().getConfiguration().orientation;
        if (screenOrientation == ORIENTATION_LANDSCAPE) {
            isPortrait = false;
        } else {
            isPortrait = true;
        }
    }


    @Override
    public int getItemCount() {
        return printerDetailsList.size();
    }

    @Override
    public void onBindViewHolder(PrinterDetailHolder holder, int position) {
        holder.pName.setText(printerDetailsList.get(position).name);
        holder.ipAddress.setText(printerDetailsList.get(position).ipAddress);
        if(!printerDetailsList.get(position).isPrinterDevice){
            // a recycled row may have shown a printer
            holder.pName.setLayoutParams(holder.nameParams);
            holder.pName.setPadding(holder.namePadding.left, holder.namePadding.top, holder.namePadding.right, holder.namePadding.bottom);
            holder.pName.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.nameTextSize);
            holder.type.setImageResource(R.drawable.ic_bluetooth);
        }
        else{
            // A width of 0 with weight 0.5 sizes the name from its share of the leftover space.
            // The 28 start margin is in pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 0.5f;
            layoutParams.setMarginStart(28);
            layoutParams.gravity = Gravity.CENTER;
            holder.pName.setLayoutParams(layoutParams);
            holder.pName.setPadding(0, 0, 2, 0);
            if(isPortrait) {
                // 16 sp in portrait and 18 sp in landscape, since the one-argument setTextSize
                // uses scaled pixels.
                holder.pName.setTextSize(16);
            }else {
                holder.pName.setTextSize(18);
            }

            holder.type.setImageResource(R.drawable.ic_printer_icon);
        }

    }

    @Override
    public PrinterDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bluetooth_device,parent,false);
        // The listener is set once per created view, not on each bind, and passes only the view,
        // so the activity has to identify the row from that view.
        view.setOnClickListener(v -> bluetoothActivity.recyclerItemClickListener(v));
        return new PrinterDetailHolder(view);

    }
}
