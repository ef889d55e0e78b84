package com.talvenia.gofrugalprinters

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.talvenia.gofrugalprinters.activity.ApplicationConstants
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

class BluetoothSocket {
    companion object {


        val TAG = "BLUETOOTH_SOCKET"
        private var sharedPreferences: SharedPreferences? = null
        private var outputStream: OutputStream? = null

        private var inputStream: InputStream? = null
        private var btDevice: BluetoothDevice? = null
        private var socket: android.bluetooth.BluetoothSocket? = null;
        private var isCancelled: Boolean = false;
        private var mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        private val pairedDevices: Set<BluetoothDevice> get() = mBluetoothAdapter.bondedDevices

        fun print(
            sharedPreferences: SharedPreferences,
            bitmap: Bitmap,
            handler: CompletionHandler<String>
        ) {
            this.sharedPreferences = sharedPreferences
            Executors.newSingleThreadExecutor().execute {
                launchPrint(bitmap, handler);
            }
        }

        private fun launchPrint(bitmap: Bitmap, handler: CompletionHandler<String>) {
            if (btDevice == null) {
                if (!getPairedDevice()) {
                    handler.onFailure(Throwable("Device not found!"))
                    return
                }
            }

            if (!isConnected()) {
                isCancelled = false;
                Handler((Looper.myLooper() ?: Looper.getMainLooper())).postDelayed({
                    isCancelled = true;
                    socket = null
                }, 10000)

                if (!connect()) {
                    handler.onFailure(Throwable("Unable to connect!"))
                    return
                }
            }
            if (sharedPreferences != null && outputStream != null) PrintHelper.printBitmap(
                sharedPreferences!!, bitmap, outputStream!!, handler
            )

        }


        fun isConnected(): Boolean {
            return if (socket != null) {
                try {
                    socket?.connect();
                    true;
                } catch (e: IOException) {
                    false;
                }
            } else {
                false
            }
        }

        private fun getPairedDevice(): Boolean {
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {

                    if (device.address.equals(getPreference("MAC_ADDRESS"), ignoreCase = true)) {
                        btDevice = device;
                        return true;
                    }
                }
            }
            return false

        }

        private fun connect(): Boolean {
            // Cancel discovery before connecting
            mBluetoothAdapter.cancelDiscovery()

            var b: Boolean

            // Fall back through secure, insecure and reflective socket creation
            try {
                if (isCancelled) return false;
                socket = btDevice?.createRfcommSocketToServiceRecord(ApplicationConstants.PRINTER_UUID);
                socket?.connect()
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    if (isCancelled) return false;
                    socket = btDevice?.createInsecureRfcommSocketToServiceRecord(ApplicationConstants.PRINTER_UUID);
                    socket?.connect()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    try {
                        if (isCancelled) return false;
                        val clsClass = btDevice?.javaClass;
                        val paramTypes = arrayOf<Class<*>>(Integer.TYPE)

                        val m = clsClass?.getMethod("createRfcommSocket", *paramTypes);

                        val fourthSocket =  m?.invoke(btDevice, Integer.valueOf(1)) as android.bluetooth.BluetoothSocket
                        socket = fourthSocket;
                        socket?.connect()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                        try {
                            if (isCancelled) return false;
                            socket = btDevice?.createRfcommSocketToServiceRecord(ApplicationConstants.PRINTER_UUID);
                            socket?.connect()
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                            try {
                                if (isCancelled) return false;
                                socket?.close()
                            } catch (e2: IOException) {
                                Log.e(TAG, "unable to close() socket during connection failure", e2)
                            }

                            return false
                        }
                    }
                }
            }

            if (socket != null && !isCancelled) {
                inputStream = socket?.inputStream
                outputStream = socket?.outputStream;
                b = true;
            } else {
                b = false;
            }
            return b
        }


        private fun getPreference(key: String): String? {
            return sharedPreferences?.getString(key, "EMPTY_STRING");
        }

    }
}
