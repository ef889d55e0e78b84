/*
 * Prints bitmaps to a paired Bluetooth printer over one RFCOMM socket kept in static state shared
 * by all callers. print queues each job on a single worker thread. launchPrint picks the bonded
 * device whose address matches the saved MAC_ADDRESS preference, connects if needed under a
 * ten-second cancel timer, and hands the output stream to PrintHelper. The connection stays open
 * between jobs and is closed when the chosen printer changes or a write fails, so later jobs
 * reconnect.
 */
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
        /**
         * The main-thread timeout writes these two fields and the worker thread reads them, so
         * they are volatile.
         */
        @Volatile
        private var socket: android.bluetooth.BluetoothSocket? = null;
        /**
         * Reset before each connection attempt. Once it is set, connect stops before its next
         * attempt and reports failure.
         */
        @Volatile
        private var isCancelled: Boolean = false;
        private var mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        /**
         * Re-read from the adapter on every access, so pairing changes made between prints are
         * seen.
         */
        private val pairedDevices: Set<BluetoothDevice> get() = mBluetoothAdapter.bondedDevices
        // one thread runs the prints, one after another, over the shared socket
        private val executor = Executors.newSingleThreadExecutor()

        fun print(
            sharedPreferences: SharedPreferences,
            bitmap: Bitmap,
            handler: CompletionHandler<String>
        ) {
            // Stored before queueing, so a job still waiting reads the preferences from the latest
            // call rather than its own.
            this.sharedPreferences = sharedPreferences
            executor.execute {
                launchPrint(bitmap, handler);
            }
        }

        private fun launchPrint(bitmap: Bitmap, handler: CompletionHandler<String>) {
            // Addresses are compared ignoring case, so the same address saved in lowercase still
            // reuses the open socket.
            if (btDevice == null || !btDevice!!.address.equals(getPreference("MAC_ADDRESS"), ignoreCase = true)) {
                // another printer is set up: the old one's connection is closed
                closeSocket()
                if (!getPairedDevice()) {
                    handler.onFailure(Throwable("Device not found!"))
                    return
                }
            }

            if (!isConnected()) {
                isCancelled = false;
                // gives up a connection that takes over ten seconds; one that is made stays
                val timer = Handler(Looper.myLooper() ?: Looper.getMainLooper())
                val cancel = Runnable {
                    isCancelled = true;
                    socket = null
                }
                timer.postDelayed(cancel, 10000)
                val connected = connect()
                // Removed as soon as connect returns, so a late timeout cannot null out a socket
                // that has just connected.
                timer.removeCallbacks(cancel)

                if (!connected) {
                    handler.onFailure(Throwable("Unable to connect!"))
                    return
                }
            }
            // printBitmap gets the raw stream, and the wrapper below passes its outcome to the
            // caller's handler.
            if (sharedPreferences != null && outputStream != null) PrintHelper.printBitmap(
                sharedPreferences!!, bitmap, outputStream!!, object : CompletionHandler<String>() {
                    override fun onSuccess(successObject: String) = handler.onSuccess(successObject)

                    // a failed write leaves the connection dead: it is closed, so the next print connects anew
                    override fun onFailure(throwable: Throwable) {
                        closeSocket()
                        handler.onFailure(throwable)
                    }
                }
            )

        }


        /**
         * False when no socket has been made yet or the timeout has set it to null.
         */
        fun isConnected(): Boolean {
            return socket?.isConnected == true
        }

        /**
         * Stores the first bonded device whose address matches MAC_ADDRESS ignoring case. Returns
         * false when none matches, including when nothing is bonded.
         */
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

        /**
         * Tries four ways of opening a socket in turn, closing the previous socket and checking
         * the cancel flag before each retry. Only a failure of the fourth attempt returns false
         * from inside the catch chain.
         */
        private fun connect(): Boolean {
            // Cancel discovery before connecting
            mBluetoothAdapter.cancelDiscovery()

            var connected: Boolean

            // Fall back through secure, insecure and reflective socket creation
            try {
                if (isCancelled) return false;
                socket = btDevice?.createRfcommSocketToServiceRecord(ApplicationConstants.PRINTER_UUID);
                socket?.connect()
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    socket?.close()
                    if (isCancelled) return false;
                    socket = btDevice?.createInsecureRfcommSocketToServiceRecord(ApplicationConstants.PRINTER_UUID);
                    socket?.connect()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    try {
                        socket?.close()
                        if (isCancelled) return false;
                        // Calls the device's createRfcommSocket method by reflection on channel 1.
                        // Any exception here, including reflection or cast errors, falls through
                        // to a final secure retry.
                        val createRfcommSocket = btDevice?.javaClass?.getMethod("createRfcommSocket", Integer.TYPE)
                        socket = createRfcommSocket?.invoke(btDevice, 1) as android.bluetooth.BluetoothSocket
                        socket?.connect()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                        try {
                            socket?.close()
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

            // A timeout during the last attempt can null the socket or set the flag. Either one
            // makes the result false even when connect did not throw.
            if (socket != null && !isCancelled) {
                inputStream = socket?.inputStream
                outputStream = socket?.outputStream;
                connected = true;
            } else {
                connected = false;
            }
            return connected
        }


        /**
         * Close errors are only logged. The socket is not set to null, so isConnected depends on
         * the closed socket reporting itself disconnected.
         */
        private fun closeSocket() {
            try {
                socket?.close()
            } catch (e: IOException) {
                Log.e(TAG, "unable to close() socket", e)
            }
        }

        /**
         * Returns the fixed default string when the key is missing, and null only when no
         * preferences have been given yet.
         */
        private fun getPreference(key: String): String? {
            return sharedPreferences?.getString(key, "EMPTY_STRING");
        }

    }
}
