package com.norvotix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import nps.screens.NpsHostFragment;

/**
 * The satisfaction survey (score 0-10, feedback, thanks) the main screen opens for a result; the
 * survey finishes it with the score as result code (-1 without one).
 */
public class NPSActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new NpsHostFragment(), "nps_host_fragment")
                    .commit();
        }
    }
}
