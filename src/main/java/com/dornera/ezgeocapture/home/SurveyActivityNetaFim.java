package com.dornera.ezgeocapture.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.dornera.ezgeocapture.json.model.LocationData;
import com.dornera.ezgeocapture.json.model.MandalName;
import com.dornera.ezgeocapture.json.model.SurveyInfo;
import com.dornera.ezgeocapture.utils.AppConstants;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.widget.dialog.ConfirmUserInfoDialog;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The survey form of a new case. District, mandal and village come from the stored survey
 * details; the confirmed values go back to the caller keyed by {@link SurveyFields#getSurveyKey()}.
 */
public class SurveyActivityNetaFim extends AppCompatActivity implements ConfirmUserInfoDialog.OnConfirmationListener {

    /**
     * The case's fields, in the order the uploads send them.
     */
    public enum SurveyFields {
        BENIFICIARY_NAME("Beneficiary Name"),
        FAT_HUB_NAME("Father/Husband Name"),
        CONTACT_NUM("Contact Number"),
        DISTRICT("District"),
        MANDAL("Mandal"),
        VILLEGE("Village"),
        SURVEY_NUM("Survey Number"),
        AREA("Area (in Ha)"),
        CASE_ID("Case Id"),
        HEAD_UNIT("Head Unit Location");

        private final String m_surveyKey;

        SurveyFields(String surveyKey) {
            m_surveyKey = surveyKey;
        }

        public String getSurveyKey() {
            return m_surveyKey;
        }
    }

    private EditText m_editName, m_editFatHubName, m_editContactNum, m_editSurveyNum, m_editArea, m_editHeadUnit;
    private Spinner m_spinnerDistrict, m_spinnerMandal, m_spinnerVillage;
    private List<LocationData> m_districts = new ArrayList<>();
    private Bundle m_surveyValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        m_editName = (EditText) findViewById(R.id.edit_beneficiary_name);
        m_editFatHubName = (EditText) findViewById(R.id.edit_fat_hub_name);
        m_editContactNum = (EditText) findViewById(R.id.edit_contact_num);
        m_editSurveyNum = (EditText) findViewById(R.id.edit_survey_num);
        m_editArea = (EditText) findViewById(R.id.edit_area);
        m_editHeadUnit = (EditText) findViewById(R.id.edit_head_unit);
        m_spinnerDistrict = (Spinner) findViewById(R.id.spinner_district);
        m_spinnerMandal = (Spinner) findViewById(R.id.spinner_mandal);
        m_spinnerVillage = (Spinner) findViewById(R.id.spinner_village);

        SurveyInfo surveyInfo = new Gson().fromJson(Utils.getSharedPreferences(this)
                .getString(AppConstants.Preferences.PREF_KEY_SURVEY_INFO, "{}"), SurveyInfo.class);
        // The name list sorts the districts in place, so its positions index them.
        setItems(m_spinnerDistrict, surveyInfo.getDistrictsNameList());
        if (surveyInfo.getResponse() != null) {
            m_districts = surveyInfo.getResponse().getLocationData();
        }
        m_spinnerDistrict.setOnItemSelectedListener(new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setItems(m_spinnerMandal, m_districts.get(position).getMandleNameList());
            }
        });
        m_spinnerMandal.setOnItemSelectedListener(new SelectionListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LocationData district = m_districts.get(m_spinnerDistrict.getSelectedItemPosition());
                MandalName mandal = district.getMandalName().get(position);
                setItems(m_spinnerVillage, mandal.getVillageNameList());
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    private void setItems(Spinner spinner, ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void onSubmit() {
        EditText[] required = {m_editName, m_editFatHubName, m_editContactNum, m_editSurveyNum, m_editArea, m_editHeadUnit};
        for (EditText field : required) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.fieldRequired));
                field.requestFocus();
                return;
            }
        }
        Spinner[] places = {m_spinnerDistrict, m_spinnerMandal, m_spinnerVillage};
        SurveyFields[] placeFields = {SurveyFields.DISTRICT, SurveyFields.MANDAL, SurveyFields.VILLEGE};
        for (int i = 0; i < places.length; i++) {
            if (places[i].getSelectedItem() == null) {
                Utils.showToast(this, getString(R.string.fieldRequired) + ": " + placeFields[i].getSurveyKey());
                return;
            }
        }
        m_surveyValues = new Bundle();
        put(SurveyFields.BENIFICIARY_NAME, m_editName.getText().toString().trim());
        put(SurveyFields.FAT_HUB_NAME, m_editFatHubName.getText().toString().trim());
        put(SurveyFields.CONTACT_NUM, m_editContactNum.getText().toString().trim());
        put(SurveyFields.DISTRICT, m_spinnerDistrict.getSelectedItem().toString());
        put(SurveyFields.MANDAL, m_spinnerMandal.getSelectedItem().toString());
        put(SurveyFields.VILLEGE, m_spinnerVillage.getSelectedItem().toString());
        put(SurveyFields.SURVEY_NUM, m_editSurveyNum.getText().toString().trim());
        put(SurveyFields.AREA, m_editArea.getText().toString().trim());
        // The case id names the case's folder, so it is made here, once per case.
        put(SurveyFields.CASE_ID, new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()));
        put(SurveyFields.HEAD_UNIT, m_editHeadUnit.getText().toString().trim());
        new ConfirmUserInfoDialog(this, m_surveyValues, this).show();
    }

    private void put(SurveyFields field, String value) {
        m_surveyValues.putString(field.getSurveyKey(), value);
    }

    @Override
    public void onEdit(ConfirmUserInfoDialog dialog) {
        // The form keeps its values for editing.
    }

    @Override
    public void onContinue(ConfirmUserInfoDialog dialog) {
        setResult(Activity.RESULT_OK, new Intent().putExtras(m_surveyValues));
        finish();
    }

    private abstract static class SelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
