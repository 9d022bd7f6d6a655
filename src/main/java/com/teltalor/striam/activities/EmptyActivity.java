/*
 * Shows a single message screen: the text passed in the launching intent's "msg" extra is put into
 * the msg_txt view as soon as the activity is created.
 */
package com.teltalor.striam.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.teltalor.striam.R;

public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        ((TextView) findViewById(R.id.msg_txt)).setText(getIntent().getStringExtra("msg"));
    }
}
