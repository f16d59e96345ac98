/*
 * Builds one white, centred label in the given frame, full width and only as tall as its text. The
 * constructor adds the label to the frame, so each instance adds one more view, and show only
 * replaces the text of that same label.
 */
package com.cynelio.pinball;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.cocos2dx.javascript.AppActivity;

/**
 * Shows a string in large type over the game, in the frame it is given.
 */
public class ULargeTextView {

    private final TextView textView;

    public ULargeTextView(FrameLayout frame, AppActivity activity) {
        textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xCC000000);
        textView.setGravity(Gravity.CENTER);
        frame.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show(String text) {
        textView.setText(text);
    }
}
