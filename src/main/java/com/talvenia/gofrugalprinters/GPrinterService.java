/*
 * Bound service that hands clients a Messenger wrapping a GPrinterServiceHandler, so they send it
 * work as Message objects. The handler and messenger are created once, by whichever of onCreate or
 * onStartCommand runs first, and are reused after that.
 */
package com.talvenia.gofrugalprinters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talvenia.gofrugalprinters.activity.GPrinterServiceHandler;

public class GPrinterService extends Service {

     private GPrinterServiceHandler gPrinterServiceHandler;
     private Messenger messenger;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initializeHandler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        initializeHandler();
        Log.d("G_PRINTERS","service created");
    }

    private void initializeHandler() {
        if(gPrinterServiceHandler==null || messenger==null){
            gPrinterServiceHandler = new GPrinterServiceHandler(getApplicationContext());
            messenger = new Messenger(gPrinterServiceHandler);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so messenger is already set here.
        return messenger.getBinder();
    }
}
