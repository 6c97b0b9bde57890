/*
 * Builds a dialog with no title or frame and a transparent background, whose only content is an
 * ImageView of the given resource. Each show starts a rotation that turns the image once a second
 * about its centre, without end.
 */
package com.sysazo.hotkiddo;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A dialog with no frame that spins the given image while shown.
 */
public class TransparentProgressDialog extends Dialog {

    private ImageView image;

    public TransparentProgressDialog(Context context, int imageResource) {
        super(context);
        // Must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        image = new ImageView(context);
        image.setImageResource(imageResource);
        setContentView(image);
    }

    @Override
    public void show() {
        super.show();
        // The pivot is half the image's width and height, so it turns in place.
        RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setInterpolator(new LinearInterpolator());
        // Every show builds a new endless animation.
        spin.setRepeatCount(Animation.INFINITE);
        spin.setDuration(1000);
        image.startAnimation(spin);
    }
}
