/*
 * Shows a consent screen with two buttons. A tap on either button stores the matching ad-consent
 * status through ConsentInformation. It then starts StartPageActivity and finishes itself, so Back
 * does not lead here again.
 */
package com.pridatia.fpm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class AdActivity extends AppCompatActivity implements View.OnClickListener {
    private Button personalizedButton;
    private Button nonPersonalizedButton;

    @Override   //handling the result of the onscreen buttons
    public void onClick(View view) {
        // Views are compared by reference, so only the two known buttons change the stored
        // consent, yet any click still leads on to the start page.
        if (view == personalizedButton)
            ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        else if (view == nonPersonalizedButton)
            ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        startActivity(new Intent(this, StartPageActivity.class));
        finish();
    }

    @Override   //building the buttons on the layout
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the bar is hidden
        // only when one exists.
        if (actionBar != null)
            actionBar.hide();
        personalizedButton = findViewById(R.id.btn_pers);
        nonPersonalizedButton = findViewById(R.id.btn_non_pers);
        personalizedButton.setOnClickListener(this);
        nonPersonalizedButton.setOnClickListener(this);
    }
}
