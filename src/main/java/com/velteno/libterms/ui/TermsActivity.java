/*
 * Shows the terms and age screen, styled from an optional integer list in the launching intent and
 * shaped by the stored config in SharedData. onCreate loads that config before anything else,
 * because the age row, the button texts and the link targets all read it. When the age gate is on,
 * Accept checks the age first. If the check passes, it stores the age in the
 * TermsActivityObservable singleton, fires DIALOG_ACCEPT_WAS_PRESSED and finishes. Decline only
 * shows a dialog and leaves the screen open, while the privacy, terms and EULA buttons start view
 * intents built by TermsTextIntentProvider.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velteno.libterms.R;
import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.SharedData;

import java.util.ArrayList;

/**
 * The terms and age screen. An accepted age is handed to Terms through TermsActivityObservable.
 */
public class TermsActivity extends Activity {
    private SharedData sharedData;
    private TextView introTitleView;
    private TextView introTextView;
    private TextView ageLabelTextView;
    private EditText ageEditText;
    private TextView iAcceptLabel;
    private Button acceptButton;
    private Button declineButton;
    private Button privacyButton;
    private Button termsButton;
    private Button eulaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        // The getters for the age gate, the term-acceptance flag and the last terms config below
        // all read this stored state, so it must load first.
        sharedData = new SharedData(this);
        sharedData.loadStoredConfig();

        View scrollView = findViewById(R.id.velteno_scrollView);
        View mainLayout = findViewById(R.id.velteno_mainLayout);
        introTitleView = (TextView) findViewById(R.id.velteno_introTitleView);
        introTextView = (TextView) findViewById(R.id.velteno_introTextView);
        ageLabelTextView = (TextView) findViewById(R.id.velteno_ageLabelTextView);
        ageEditText = (EditText) findViewById(R.id.velteno_ageEditText);
        iAcceptLabel = (TextView) findViewById(R.id.velteno_iAcceptLabel);
        acceptButton = (Button) findViewById(R.id.velteno_acceptButton);
        declineButton = (Button) findViewById(R.id.velteno_declineButton);
        privacyButton = (Button) findViewById(R.id.velteno_privacyButton);
        termsButton = (Button) findViewById(R.id.velteno_termsButton);
        eulaButton = (Button) findViewById(R.id.velteno_eulaButton);

        // With no extra, every view keeps what the layout defines; inside the list, a zero color
        // or resource also keeps the layout's value, because setTextColor and setBackground skip
        // zero.
        ArrayList<Integer> uiConfigList = getIntent().getIntegerArrayListExtra("uiConfig");
        if (uiConfigList != null){
            TermsUIConfig uiConfig = TermsUIConfig.uiConfigFromList(uiConfigList);
            setTextColor(introTitleView, uiConfig.introTitleColor);
            setTextColor(introTextView, uiConfig.introTextColor);
            setTextColor(ageLabelTextView, uiConfig.labelColor);
            setTextColor(iAcceptLabel, uiConfig.labelColor);
            setTextColor(privacyButton, uiConfig.linkButtonTextColor);
            setTextColor(termsButton, uiConfig.linkButtonTextColor);
            setTextColor(eulaButton, uiConfig.linkButtonTextColor);
            setTextColor(acceptButton, uiConfig.acceptButtonTextColor);
            setTextColor(declineButton, uiConfig.declineButtonTextColor);
            setTextColor(ageEditText, uiConfig.ageEditTextColor);
            setBackground(acceptButton, uiConfig.acceptButtonBackgroundImage);
            setBackground(declineButton, uiConfig.declineButtonBackgroundImage);
            setBackground(privacyButton, uiConfig.linkButtonBackgroundImage);
            setBackground(termsButton, uiConfig.linkButtonBackgroundImage);
            setBackground(eulaButton, uiConfig.linkButtonBackgroundImage);
            setBackground(ageEditText, uiConfig.ageEditTextBackgroundImage);
            setBackground(scrollView, uiConfig.activityBackgroundImage);
        }

        // Boolean.TRUE.equals treats a null flag as off, so the age label and field show only when
        // the gate is set to true.
        int ageVisibility = Boolean.TRUE.equals(sharedData.getAgeGateRequired()) ? View.VISIBLE : View.GONE;
        ageLabelTextView.setVisibility(ageVisibility);
        ageEditText.setVisibility(ageVisibility);
        // Only an explicit false switches to the no-terms wording; null keeps the terms wording
        // and the I-accept label.
        if (Boolean.FALSE.equals(sharedData.getTermAcceptanceRequired())){
            acceptButton.setText(R.string.velteno_acceptButtonNoTerms);
            declineButton.setText(R.string.velteno_declineButtonNoTerms);
            iAcceptLabel.setVisibility(View.GONE);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accept();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean noTerms = Boolean.FALSE.equals(sharedData.getTermAcceptanceRequired());
                showDialog(R.string.velteno_declineErrorTitle,
                        noTerms ? R.string.velteno_declineErrorDescriptionNoTerms : R.string.velteno_declineErrorDescription);
            }
        });
        // Built once from the terms config held at creation and shared by the three link buttons;
        // a null config makes each link fall back to the resource package's default URL.
        final TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), this, sharedData.getResourcePackageNameOrDefault());
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(provider.intentForPrivacyPolicy());
            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(provider.intentForTermsOfService());
            }
        });
        eulaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(provider.intentForEndUserLicenseAgreement());
            }
        });
    }

    /**
     * The age stays null when the gate is off, and that null is what observers read as the
     * accepted age.
     */
    private void accept(){
        Integer age = null;
        if (Boolean.TRUE.equals(sharedData.getAgeGateRequired())){
            try{
                // Empty, non-numeric or out-of-int-range text throws NumberFormatException; trim
                // allows surrounding spaces, and a signed value such as -4 parses and goes on to
                // the age check.
                age = Integer.valueOf(ageEditText.getText().toString().trim());
            }catch(NumberFormatException e){
                // Shows the age label text as the field's error and returns without notifying, so
                // the screen stays open.
                ageEditText.setError(getString(R.string.velteno_ageLabel));
                return;
            }
            Integer ageRequired = sharedData.getLastTermsConfig() == null ? null : sharedData.getLastTermsConfig().getAgeRequired();
            // The minimum is the config's age, else 13: with no config age, 12 shows the criteria
            // dialog and 13 passes; getCanPassUnderAge set to true lets any parsed age through.
            if (age < (ageRequired != null ? ageRequired : 13) && !Boolean.TRUE.equals(sharedData.getCanPassUnderAge())){
                showDialog(R.string.velteno_criteriaNotMetTitle, R.string.velteno_criteriaNotMetDescription);
                return;
            }
        }
        // The age is stored before the event fires, so observers reading getAgeOnAcceptance during
        // notification see this value.
        TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
        TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
        finish();
    }

    /**
     * Both the decline and the under-age dialogs come through here, so both use the decline button
     * text; the null listener means the button only closes the dialog.
     */
    private void showDialog(int title, int message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.velteno_declineErrorButton, null)
                .show();
    }

    /**
     * Zero means keep the layout's color, so a fully transparent color, which is also 0, cannot be
     * applied through this.
     */
    private static void setTextColor(TextView view, int color){
        if (color != 0) view.setTextColor(color);
    }

    /**
     * Zero is no resource id and keeps the layout's background.
     */
    private static void setBackground(View view, int resource){
        if (resource != 0) view.setBackgroundResource(resource);
    }
}
