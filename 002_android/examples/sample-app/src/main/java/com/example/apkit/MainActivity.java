/*
 * One activity whose only view is a button showing how often it was clicked.
 */
package com.example.apkit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * One screen with one button, whose click listener APKit hooks.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Held only in memory and not saved in any bundle, so it starts again at 0 when the activity
     * is recreated.
     */
    private int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Click");
        button.setOnClickListener(this);
        setContentView(button);
    }

    /**
     * The pre-increment makes the first click show "Clicked 1". The cast holds because only the
     * button registers this listener.
     */
    @Override
    public void onClick(View view) {
        ((Button) view).setText("Clicked " + ++clicks);
    }
}
