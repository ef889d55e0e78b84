/*
 * Feeds a list of Bluetooth devices into RecyclerView rows. Each row shows the device name, or its
 * address when the name is empty, along with the address and an icon. A row is restyled as a
 * printer when the string for its major device class is "IMAGING" or "PERIPHERAL": the name field
 * gets a weighted width, smaller padding, a text size chosen by the orientation read at
 * construction, and a printer icon. Rows are recycled, so every bind first restores the name
 * field's layout values cached in the holder before deciding on the printer look. A click on a row
 * reports the view and its current adapter position to the listener set through
 * setOnItemClickListener.
 */
package com.talvenia.gofrugalprinters;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

/**
 *   Bluetooth device select list adapter.
 */

public class BluetoothAdapter extends RecyclerView.Adapter<BluetoothAdapter.MyViewHolder> {

    private List<BluetoothDevice> bluetoothDevices;
    private onItemClickListener mOnItemClickListener;
    /**
     * True for any orientation other than landscape, including undefined. It is read only in the
     * constructor, so it reflects the configuration at that moment.
     */
    private boolean isPortrait = false;

    public BluetoothAdapter(Context context,List<BluetoothDevice> bluetoothDevices) {
        this.bluetoothDevices = bluetoothDevices;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        if (screenOrientation == ORIENTATION_LANDSCAPE) {
            isPortrait = false;
        } else {
            isPortrait = true;
        }

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvName,macAddress;
        ImageView itemIcon;
        // the name's look from the layout, for a row that shows no printer
        ViewGroup.LayoutParams nameParams;
        /**
         * Left, top, right and bottom padding of the name field, copied when the holder is created
         * so they can be reapplied after a printer restyle.
         */
        Rect namePadding;
        /**
         * In pixels, as getTextSize returns. This is why the bind restores it with COMPLEX_UNIT_PX
         * rather than the default scaled-pixel unit.
         */
        float nameTextSize;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_bluetooth_device_name);
            itemIcon = view.findViewById(R.id.printerType);
            macAddress = view.findViewById(R.id.ip_address);
            nameParams = tvName.getLayoutParams();
            namePadding = new Rect(tvName.getPaddingLeft(), tvName.getPaddingTop(), tvName.getPaddingRight(), tvName.getPaddingBottom());
            nameTextSize = tvName.getTextSize();
        }


    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_bluetooth_device, parent, false);

        return new MyViewHolder(itemView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The device is kept as the row's tag so a click handler can recover it from the view
        // alone.
        holder.itemView.setTag(bluetoothDevices.get(position));
        BluetoothDevice device = bluetoothDevices.get(position);
        // A null or empty name falls back to the address, so the name field is not left blank for
        // a device that has an address.
        if(TextUtils.isEmpty(device.getName())){
            holder.tvName.setText(device.getAddress());
        }else {
            holder.tvName.setText(device.getName());
        }
        holder.macAddress.setText(device.getAddress());
        BluetoothClass bluetoothClass=device.getBluetoothClass();
        // a recycled row may have shown a printer
        holder.tvName.setLayoutParams(holder.nameParams);
        holder.tvName.setPadding(holder.namePadding.left, holder.namePadding.top, holder.namePadding.right, holder.namePadding.bottom);
        holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.nameTextSize);
        holder.itemIcon.setImageResource(R.drawable.ic_bluetooth);
        // Devices with no Bluetooth class keep the default look and the Bluetooth icon set just
        // above.
        if (bluetoothClass != null) {
            int deviceClass = bluetoothClass.getMajorDeviceClass();
            String deviceClassStr = BluetoothActivity.getBTMajorDeviceClass(deviceClass);
            if (deviceClassStr.equalsIgnoreCase("IMAGING") || deviceClassStr.equalsIgnoreCase("PERIPHERAL")) {
                // A width of 0 with weight 0.5 lets the LinearLayout size the name from its share
                // of the leftover space instead of its text length. The 28 start margin is in
                // pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 0.5f;
                layoutParams.setMarginStart(28);
                layoutParams.gravity = Gravity.CENTER;
                holder.tvName.setLayoutParams(layoutParams);
                holder.tvName.setPadding(0, 0, 2, 0);
                if(isPortrait) {
                    // The one-argument setTextSize uses scaled pixels, so this is 16 sp, not 16
                    // px.
                    holder.tvName.setTextSize(16);
                }else {
                    holder.tvName.setTextSize(18);
                }

                holder.itemIcon.setImageResource(R.drawable.ic_printer_icon);

            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at click time, so the listener gets the row's current
                // place even after inserts or removals. It can be NO_POSITION (-1) once the item
                // has been removed from the adapter.
                mOnItemClickListener.onItemClickListener(view,holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return bluetoothDevices.size();
    }

    public interface onItemClickListener{
        void onItemClickListener(View view, int position);
    }

    /**
     * Must be set before the first click, since the click handler calls the listener without a
     * check.
     */
    public void setOnItemClickListener(onItemClickListener listener){
        this.mOnItemClickListener=listener;
    }
}
