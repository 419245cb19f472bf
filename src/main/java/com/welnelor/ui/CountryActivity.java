package com.welnelor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.ui.adapter.CountryAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class CountryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setCurrentScreen(this, R.string.firebase_set_country_code);
        AppLogger.logStartDebug();

        // Both locals are reused for the full country list further down.
        ArrayList<String> countryCodes;
        ArrayList<String> countryFlags;

        setContentView(R.layout.activity_country);

        // set up the common countries list
        countryCodes = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.top_three_country_codes)));
        countryFlags = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.top_three_country_flags)));
        ListView commonCountriesListView = (ListView) findViewById(R.id.common_countries);

        // to determine if the call to this activity was for # import
        Bundle extras = getIntent().getExtras();
        // The flag is false when there are no extras or the "import" key is absent.
        boolean isImport = (extras != null) && extras.getBoolean("import");

        // The codes and flags arrays are handed to the adapter as a pair, so keep the two
        // resources in step when editing either.
        CountryAdapter countryAdapterTopThree = new CountryAdapter(this, 0, countryCodes, countryFlags, isImport);
        commonCountriesListView.setAdapter(countryAdapterTopThree);

        // set up other countries list
        countryCodes = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.country_codes)));
        countryFlags = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.country_flags)));
        ListView countryListView = (ListView) findViewById(R.id.countries);

        CountryAdapter countryAdapter = new CountryAdapter(this, 0, countryCodes, countryFlags, isImport);
        countryListView.setAdapter(countryAdapter);

        AppLogger.logEnd();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();
        AppUtils.setCurrentScreen(this, R.string.firebase_set_country_code);
        AppLogger.logEnd();
    }
}
