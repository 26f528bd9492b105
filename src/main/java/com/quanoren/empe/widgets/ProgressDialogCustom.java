/*
 * Shows a non-cancelable dialog with a spinning progress wheel, a title and an optional subtitle,
 * drawn over a transparent window with a fade animation.
 */
package com.quanoren.empe.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quanoren.empe.R;
import com.pnikosis.materialishprogress.ProgressWheel;

public class ProgressDialogCustom extends Dialog {

    public ProgressDialogCustom(Context context, String title, String subTitle) {
        super(context);
        // This must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.dialog_animation_fade;
        setContentView(R.layout.fw_progress_dialog);

        ProgressWheel fpd_pwheel =  findViewById(R.id.fpd_pwheel);
        TextView fpd_tv_title =  findViewById(R.id.fpd_tv_title);
        TextView fpd_tv_subtitle =  findViewById(R.id.fpd_tv_subtitle);
        fpd_pwheel.spin();
        fpd_tv_title.setText(title);

        // An empty subtitle is hidden with GONE so it takes no space; subTitle must be non-null
        // here.
        if (subTitle.equals("")) {
            fpd_tv_subtitle.setVisibility(View.GONE);
        }

        fpd_tv_subtitle.setText(subTitle);
        // Back presses cannot close it, so the caller must dismiss it.
        setCancelable(false);
    }
}
