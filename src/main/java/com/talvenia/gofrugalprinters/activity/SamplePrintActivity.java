/*
 * Prints a fixed sample receipt image from the app's external files directory to the configured
 * Bluetooth printer. Tapping print shows a progress dialog tagged ProgressFragment, and
 * printReceipt then decodes sample.jpeg and hands it to BluetoothSocket with the PRINTER_FILE
 * preferences. The callback hides the dialog and shows a toast, and it closes the screen on
 * success. The close button and back press finish with a slide-down transition.
 * dismissProgressFragment looks the dialog up by tag, so the tag must match the one used in
 * showDialog.
 */
package com.talvenia.gofrugalprinters.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.talvenia.gofrugalprinters.BluetoothSocket;
import com.talvenia.gofrugalprinters.CompletionHandler;
import com.talvenia.gofrugalprinters.CustomProgressFragment;
import com.talvenia.gofrugalprinters.CustomToast;
import com.talvenia.gofrugalprinters.R;

import java.io.File;

public class SamplePrintActivity extends AppCompatActivity {
    Button print_receipt;
    ImageView closeSamplePrint;
    private CustomToast toast;
    FragmentManager fragmentManager;
    CustomProgressFragment customProgressFragment;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        setContentView(R.layout.activity_sample_preview);
        toast = new CustomToast(this);
        // The views must be looked up before onClickListener attaches handlers to them.
        componentInitialize();
        onClickListener();
    }

    private void componentInitialize() {
        print_receipt = findViewById(R.id.proceed_print);
        closeSamplePrint = findViewById(R.id.close_sample_print);
        fragmentManager = getSupportFragmentManager();
    }

    private void onClickListener() {
        print_receipt.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("header", "");
            bundle.putString("message", getString(R.string.printing_please_wait));
            CustomProgressFragment.showDialog(fragmentManager, "ProgressFragment", bundle);
            // Forces the dialog to be added now, so findFragmentByTag can find it even when
            // printReceipt fails at once on this same call.
            fragmentManager.executePendingTransactions();
            printReceipt();
        });
        closeSamplePrint.setOnClickListener(view -> {
            toast.cancel();
            finish();
            overridePendingTransition(R.anim.ic_default_anim, R.anim.ic_slide_down);
        });
    }

    private void printReceipt() {
        // The sample image must already exist at this fixed name; otherwise the else branch
        // reports it missing.
        File imgFile = new File(getExternalFilesDir(null) + "/sample.jpeg");
        if (imgFile.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                BluetoothSocket.Companion.print(getSharedPreferences("PRINTER_FILE", Context.MODE_PRIVATE), bitmap,
                        new CompletionHandler<String>() {
                            @Override
                            public void onFailure(Throwable t) {
                                // Toast and dialog work is posted to the UI thread, so it is safe
                                // whichever thread delivers the callback.
                                runOnUiThread(() -> {
                                    dismissProgressFragment();
                                    toast.errorToast(getString(R.string.unable_to_print));
                                });
                            }

                            @Override
                            public void onSuccess(String response) {
                                runOnUiThread(() -> {
                                    dismissProgressFragment();
                                    toast.successToast(response);
                                    // The screen closes only after a successful print; on failure
                                    // it stays open so the user can retry.
                                    finish();
                                    overridePendingTransition(R.anim.ic_default_anim, R.anim.ic_slide_down);
                                });
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressFragment();
                toast.errorToast(getString(R.string.unable_to_print));
            }
        } else {
            dismissProgressFragment();
            toast.errorToast("sample image not found");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        toast.cancel();
        finish();
        overridePendingTransition(R.anim.ic_default_anim, R.anim.ic_slide_down);
        // Also hides a progress dialog left open if the user backs out mid-print.
        dismissProgressFragment();
    }

    private void dismissProgressFragment() {
        // The fragment manager is null until componentInitialize has run.
        if (fragmentManager != null) {
            customProgressFragment = (CustomProgressFragment) fragmentManager.findFragmentByTag("ProgressFragment");
            // The lookup returns null when no dialog is showing, for example on back press without
            // printing.
            if (customProgressFragment != null)
                customProgressFragment.dismiss();
        }
    }
}
