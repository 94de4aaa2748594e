/*
 * Styles a standard button as a round floating action button. Whichever constructor is used, it
 * sets the fab_background drawable, white text and centred content after super, so these replace a
 * background or text colour given in XML attributes.
 */
package com.dornera.ezgeocapture.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.dornera.ezgeocapture.home.R;

/**
 * Round action button floating over a screen's content.
 */
public class FloatingActionButton extends AppCompatButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.fab_background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }
}
