/*
 * Shows a custom toast near the top of the screen in one of four styles: info, success, alert and
 * error. Each style method inflates a fresh layout through initialiseLayout, sets a rounded
 * background with a fill and a stroke color, black text and an icon, and passes the message to
 * showToast. The context and the Toast are static, so each new CustomToast replaces them for every
 * instance. Show and cancel therefore act on the Toast of the most recently constructed instance.
 */
package com.talvenia.gofrugalprinters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class CustomToast {
    private View layout;
    private static Toast toast;
    private GradientDrawable gradient;
    private static Context mContext;
    private ImageView toastImageView;
    private LinearLayout toastLayout;
    private TextView toastTextView;

    public CustomToast(Context context) {
        CustomToast.mContext = context;
        toast = new Toast(CustomToast.mContext);
    }

    /**
     * Must run before any styling, since it creates the views and the GradientDrawable that the
     * style methods write to. Each call discards the previous layout.
     */
    public void initialiseLayout() {
        layout = LayoutInflater.from(mContext).inflate(R.layout.custom_toast, null);
        toastLayout = layout.findViewById(R.id.custom_toast);
        toastTextView = layout.findViewById(R.id.toast_text);
        toastImageView = layout.findViewById(R.id.toast_icon);
        // The one-argument setTextSize is in scaled pixels, so the text is 16 sp.
        toastTextView.setTextSize(16);
        gradient = new GradientDrawable();
    }

    public void infoToast(String message) {
        this.initialiseLayout();
        gradient.setColor(Color.parseColor("#fff0dd"));
        gradient.setCornerRadius(10.0f);
        gradient.setStroke(4, Color.parseColor("#fd8e00"));
        toastTextView.setText(message);
        toastTextView.setTextColor(Color.parseColor("#000000"));
        toastLayout.setBackground(gradient);
        toastImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_info_toast_icon));
        showToast(message);

    }

    public void successToast(String message) {
        this.initialiseLayout();
        gradient.setColor(Color.parseColor("#e2f8e1"));
        gradient.setCornerRadius(10.0f);
        gradient.setStroke(4, Color.parseColor("#1c9e0a"));
        toastTextView.setText(message);
        toastTextView.setTextColor(Color.parseColor("#000000"));
        toastLayout.setBackground(gradient);
        toastImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_success_toast_icon));
        showToast(message);

    }

    /**
     * Ends with the same fill, stroke and icon as infoToast, and also writes the message to the
     * debug log.
     */
    public void alertToast(String message) {
        Log.d("alert",message);
        this.initialiseLayout();
        gradient.setColor(Color.parseColor("#fff0dd"));
        gradient.setStroke(4,Color.parseColor("#FCEEEE"));
        gradient.setCornerRadius(10.0f);
        gradient.setStroke(4,Color.parseColor("#fd8e00"));
        toastTextView.setText(message);
        toastTextView.setTextColor(Color.parseColor("#000000"));
        toastLayout.setBackground(gradient);
        toastImageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_info_toast_icon));
        showToast(message);
    }

    public void cancel(){
        toast.cancel();
    }

    public void errorToast(String message){
        Log.d("error",message);
        this.initialiseLayout();
        toastTextView.setText(message);
        toastTextView.setTextColor(Color.parseColor("#000000"));
        gradient.setStroke(4,Color.parseColor("#E04B4B"));
        gradient.setColor(Color.parseColor("#FCEEEE"));
        gradient.setCornerRadius(10);
        toastLayout.setBackground(gradient);
        toastImageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.ic_alert_toast));
        showToast(message);
    }

    /**
     * message must be non-null, since its length picks the duration.
     */
    private void showToast(String message){
        toast.setView(layout);
        // Gravity TOP with a y offset of 30 places the toast 30 pixels below the top edge.
        toast.setGravity(Gravity.TOP,0,30);
        // A 24-character message gets LENGTH_SHORT, and a 25-character one gets LENGTH_LONG.
        if(message.length()>=25){
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
