/*
 * Feeds a list of BluetoothDevice objects to an AdapterView, one row per device, showing
 * BluetoothActivity.deviceName and the address. The list is kept rather than copied, so the
 * owner's later changes appear once the adapter is notified.
 */
package com.talvenia.gofrugalprinters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter of the paired devices in BluetoothDeviceChooseDialog.
 */
public class BluetoothDeviceAdapter extends BaseAdapter {

    private final Context context;
    private final List<BluetoothDevice> devices;

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused and only its texts are reset; a new row is inflated with
        // attachToRoot false because the AdapterView adds it itself.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_bluetooth_device, parent, false);
        }
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(R.id.tv_bluetooth_device_name)).setText(BluetoothActivity.deviceName(device));
        ((TextView) view.findViewById(R.id.ip_address)).setText(device.getAddress());
        return view;
    }
}
