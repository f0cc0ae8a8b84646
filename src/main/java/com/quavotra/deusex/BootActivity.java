/*
 * Builds the boot screen in code: the app title above an indeterminate segmented bar, on the
 * themed backdrop. A background thread then runs the overlay install. Once that call returns, the
 * activity starts QuavoTraActivity on the UI thread and finishes itself.
 */
package com.quavotra.deusex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Launcher activity: shows the boot screen while the overlay files are installed, then hands over
 * to QuavoTraActivity.
 */
public class BootActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(new DeusExTheme.BackdropDrawable(this));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(Color.parseColor("#B8C0C8"));
        title.setTextSize(28f);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        DeusExTheme.SegmentedBarView bar = new DeusExTheme.SegmentedBarView(this);
        // The install call gets no progress callback, so the bar can only animate. It cannot show
        // a fraction.
        bar.setIndeterminateMode(true);
        // Width and height are given in dp through DeusExTheme.dp, so the bar keeps its physical
        // size across screen densities.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                DeusExTheme.dp(this, 280), DeusExTheme.dp(this, 14));
        barParams.topMargin = DeusExTheme.dp(this, 16);
        layout.addView(bar, barParams);
        setContentView(layout);

        // The copy reads assets and writes files, so it stays off the UI thread.
        new Thread(() -> {
            OverlayInstaller.ensureInstalled(this);
            // The hand-over is posted to the UI thread, so the activity change happens there and
            // only after ensureInstalled has returned.
            runOnUiThread(() -> {
                startActivity(new Intent(this, QuavoTraActivity.class));
                // Finishing removes the boot screen from the back stack, so Back from the game
                // does not land on it.
                finish();
            });
        }, "QuavoTra-Boot").start();
    }
}
