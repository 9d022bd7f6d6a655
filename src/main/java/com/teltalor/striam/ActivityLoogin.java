/*
 * Single-screen code gate. When the Logiin handler fires, it reads the text field and compares it
 * with a fixed string. On a match it starts LogoActivity and finishes this screen; any other entry
 * only shows a short failure toast.
 */
package com.teltalor.striam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teltalor.striam.activities.LogoActivity;

public class ActivityLoogin extends AppCompatActivity {
    EditText txt_login;
    String login;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loogin);
        txt_login = (EditText)findViewById(R.id.txt_login);
        login = txt_login.getText().toString();
    }


    public void Logiin(View view) {

        login = txt_login.getText().toString();
        if(login.equals("LOGIN_CODE_PLACEHOLDER")){
            Intent intent=new Intent(this,LogoActivity.class);
            startActivity(intent);
            // finish() removes this screen from the back stack, so pressing Back in LogoActivity
            // does not return here.
            finish();
        }else{
            Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT).show();
        }
    }
}
