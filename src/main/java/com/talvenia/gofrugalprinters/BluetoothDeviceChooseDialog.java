/*
 * Shows a dialog listing the devices already paired with the default Bluetooth adapter and hands
 * the tapped device to a listener. onCreateDialog inflates the layout, then finds the views, wires
 * the item click and fills the list, in that order, because the later steps use the views found
 * first. A tap passes the adapter item at that position to the listener set with
 * setOnDeviceItemClickListener and then dismisses the dialog. The Cancel button closes the dialog
 * without making a choice.
 */
package com.talvenia.gofrugalprinters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for choosing bluetooth device.
 */

public class BluetoothDeviceChooseDialog extends DialogFragment {

    private ListView lvPairedDevices;
    private TextView tvPairedDeviceEmpty;

    private android.bluetooth.BluetoothAdapter mBluetoothAdapter;

    private List<BluetoothDevice> pairedDeviceList;
    private BluetoothDeviceAdapter pairedDeviceAdapter;

    private Context mContext;

    private onDeviceItemClickListener mListener;
    private final String TAG = getClass().getSimpleName();
    private boolean mRegistered = false;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The attaching activity is kept as the context for building the dialog and its list
        // adapter. onAttach runs before onCreateDialog.
        this.mContext = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_bluetooth_device, null);
        initView(view);
        setListener();
        initData();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view)
                .setCancelable(true)
                .setNegativeButton("Cancel", null);
        return builder.create();

    }


    private void initView(View view) {
        lvPairedDevices = view.findViewById(R.id.lv_dialog_choose_bluetooth_device_paired_devices);
        tvPairedDeviceEmpty = view.findViewById(R.id.tv_dialog_choose_bluetooth_device_paired_devices_empty);
    }


    private void setListener() {
        lvPairedDevices.setOnItemClickListener((parent, view, position, id) -> {
            mListener.onDeviceItemClick((BluetoothDevice) parent.getAdapter().getItem(position));
            // Dismissed only after the listener returns, so the listener runs while the dialog is
            // still showing.
            getDialog().dismiss();
        });


    }

    private void initData() {
        mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();

        // The bonded set is copied into a list so the adapter can index it by position.
        pairedDeviceList = new ArrayList<>(mBluetoothAdapter.getBondedDevices());
        // The empty-list message is shown only when there are zero paired devices. Otherwise its
        // visibility stays as the layout defines it.
        if (pairedDeviceList.size() == 0) {
            tvPairedDeviceEmpty.setVisibility(View.VISIBLE);
        }
        pairedDeviceAdapter = new BluetoothDeviceAdapter(mContext, pairedDeviceList);
        lvPairedDevices.setAdapter(pairedDeviceAdapter);


    }

    /**
     * Must be called before the user taps a device, since the item click calls the listener
     * directly.
     */
    public void setOnDeviceItemClickListener(onDeviceItemClickListener listener) {
        this.mListener = listener;
    }

    public interface onDeviceItemClickListener {
        /**
         * Dialog choose a bluetooth item to callback
         *
         * @param device Device that is selected
         */
        public void onDeviceItemClick(BluetoothDevice device);
    }

}
