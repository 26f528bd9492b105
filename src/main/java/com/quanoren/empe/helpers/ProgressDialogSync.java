/*
 * A dialog with no title bar and a transparent window background that shows a title text and a
 * rounded progress bar with a maximum of 100. Cancelling it, for example with back, calls the
 * listener's onDismiss.
 */
package com.quanoren.empe.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.quanoren.empe.R;

public class ProgressDialogSync extends Dialog {

    public interface DialogCancelListener {
        void onDismiss();
    }

    public ProgressDialogSync(Context context, String title, final DialogCancelListener listener) {
        super(context);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.fw_general_progress_sync);

        TextView fwgps_tv_title = (TextView) findViewById(R.id.fwgps_tv_title);
        RoundCornerProgressBar fwgps_rpb_progress = (RoundCornerProgressBar) findViewById(R.id.fwgps_rpb_progress);
        fwgps_tv_title.setText(title);
        // A maximum of 100 means progress values are read as percentages.
        fwgps_rpb_progress.setMax(100);

        // user cancel -> listener
        setCancelable(true);
        // Only cancellation fires this, not a plain dismiss(). The listener is called without a
        // null check.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }
}
