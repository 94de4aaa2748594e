/*
 * Edits a server base URL and a 15-digit IMEI, both kept in shared preferences and filled into the
 * fields when the screen opens. The IMEI is checked against its Luhn check digit through
 * getCheckDigit and sumOfDigits, both while typing and on Save, and a valid IMEI is stored as soon
 * as it passes. Save then checks the URL, stores it, pushes it into URLConfig and Config, and
 * returns RESULT_OK. The isFromHome extra chooses between the Cancel and Exit labels.
 */
package com.dornera.ezgeocapture.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.dornera.ezgeocapture.Config;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.utils.URLConfig;
import com.dornera.ezgeocapture.utils.Utils;

/**
 * Lets the user enter and save the server base URL and the IMEI number.
 */
public class EndPointActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private AutoCompleteTextView urlAutoComplete, imeiEditText;
    private TextInputLayout urlInputLayout, imeiInputLayout;
    private Button cancelButton, saveButton;
    private final String TAG = EndPointActivity.class.getSimpleName();

    private SharedPreferences m_sharedPreference;

    /**
     * Default shown in the URL field when no base URL has been saved yet.
     */
    private final String HTTP = "http://";
    private boolean isFromHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_point);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Server Details");
        setSupportActionBar(toolbar);

        // getExtras() must not be null here, so every launch has to supply the isFromHome extra.
        isFromHome = getIntent().getExtras().getBoolean("isFromHome");

        m_sharedPreference = Utils.getSharedPreferences(this);

        urlAutoComplete = (AutoCompleteTextView) findViewById(R.id.url_auto_complete);
        urlInputLayout = (TextInputLayout) findViewById(R.id.url_txt_input);
        imeiInputLayout = (TextInputLayout) findViewById(R.id.imei_txt_input);
        imeiEditText = (AutoCompleteTextView) findViewById(R.id.imei_auto_complete);
        cancelButton = (Button) findViewById(R.id.btn_cancel_endpoint);
        if (isFromHome) {
            cancelButton.setText("Cancel");
        } else {
            cancelButton.setText("Exit");
        }
        saveButton = (Button) findViewById(R.id.btn_save_endpoint);

        urlAutoComplete.setText(m_sharedPreference.getString("base_url", HTTP));
        imeiEditText.setText(  m_sharedPreference.getString("imeinumber", "") );

        imeiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs the full check on each keystroke. It shows an error while the number is
                // incomplete or wrong, clears the error once the number is valid, and saves the
                // IMEI at that moment.
                if (validateIMEINumber(String.valueOf(imeiEditText.getText()))) {
                    imeiInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlData = String.valueOf(urlAutoComplete.getText()).trim();
                // The IMEI is checked first, and the URL is examined only when the IMEI is valid.
                boolean isValidIMEI = validateIMEINumber(String.valueOf(imeiEditText.getText()));
                if (!isValidIMEI) {
                    imeiEditText.requestFocus();
                } else {
                    if (urlData.isEmpty()) {
                        urlInputLayout.setError("Please Enter URL");

                        urlAutoComplete.requestFocus();
                    } else if (urlData.endsWith("/")) {
                        urlInputLayout.setError("Please remove \"/\" from end");
                        urlAutoComplete.requestFocus();
                    } else {
                        urlInputLayout.setErrorEnabled(false);
                        // The trimmed URL is stored, then read back to set URLConfig and
                        // Config.BASE_URL before setAllURLs runs.
                        m_sharedPreference.edit().putString("base_url", urlData.trim()).apply();
                        Log.d(TAG, "onClick:0 " + m_sharedPreference.getString("base_url", HTTP));
                        URLConfig.getInstance().setBase_url(m_sharedPreference.getString("base_url", HTTP));
                        Config.BASE_URL = m_sharedPreference.getString("base_url", HTTP);
                        URLConfig.getInstance().setAllURLs();
                        Log.d(TAG, "onClick: SERVER_URL_CURRENT : " + Config.SERVER_URL_CURRENT);
                        Log.d(TAG, "onClick: SURVEY_NUMBER : " + Config.SURVEY_NUMBER);
                        Intent returnIntent = new Intent();
                        // Signals success with RESULT_OK and validIMEIandURL set to true; the
                        // cancel button never sets a result.
                        returnIntent.putExtra("validIMEIandURL", true);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromHome) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });


    }

    /**
     * Anything but 15 digits is rejected. Otherwise the first 14 digits give the check digit,
     * which is compared with the last one. A valid number is written to preferences as a side
     * effect.
     */
    private boolean validateIMEINumber(String m_imei) {
        boolean isImeiValid = false;
        if (m_imei.length() != 15 || !TextUtils.isDigitsOnly(m_imei)) {
            imeiInputLayout.setError("Enter 15 digit number");
            isImeiValid = false;
            return isImeiValid;

        } else {
            int checkDigit = getCheckDigit(m_imei.substring(0, 14));
            int checkDigitInSource = Integer.parseInt(m_imei.substring(14));
            if (checkDigit == checkDigitInSource) {
                Log.d(TAG, "onClick: Valid IMEI");
                m_sharedPreference.edit().putString("imeinumber", m_imei).apply();
                return true;
            } else {
                imeiInputLayout.setError("Invalid number");
                return false;
            }
        }

    }

    /**
     * Luhn check digit for a 14-digit prefix. Digits at even indexes count as they are; digits at
     * odd indexes are doubled and their digits summed; the total times 9, modulo 10, is the
     * result. Example: 49015420323751 gives 22 from even indexes and 30 from odd ones, 52 * 9 =
     * 468, so 8. A shorter prefix makes substring throw.
     */
    public static int getCheckDigit(String imeiPrefix) {
        int sum = 0;
        for (int i = 13; i >= 0; i--) {
            String sDigit = imeiPrefix.substring(i, i + 1);
            int digit = Integer.parseInt(sDigit);
            int sum_digit = 0;
            if (i % 2 == 0) {
                sum_digit += digit;
            } else {
                sum_digit += sumOfDigits(digit * 2);
            }
            sum += sum_digit;
        }
        return (sum * 9 % 10);
    }

    /**
     * Adds the decimal digits of a number, so 14 gives 5; zero or a negative input gives 0. A
     * doubled digit is at most 18, which gives 9.
     */
    public static int sumOfDigits(int number) {
        int sum = 0;
        while (number > 0) {
            sum = sum + (number % 10);
            number = number / 10;
        }
        return sum;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the tapped suggestion as base_url at once, without the checks Save applies and
        // without updating URLConfig or Config.
        String data = parent.getItemAtPosition(position).toString();
        Log.d("end point", "onItemClick: " + data);
        Toast.makeText(EndPointActivity.this, "Selected Item is: \t" + data, Toast.LENGTH_LONG).show();
        m_sharedPreference.edit().putString("base_url", data).apply();
        Log.d(TAG, "onItemClick: " + m_sharedPreference.getString("base_url", HTTP));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
