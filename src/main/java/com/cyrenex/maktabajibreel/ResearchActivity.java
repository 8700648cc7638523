/*
 * Shows the research screen: it applies the theme and locale, inflates its layout and puts an
 * upper-cased title in the action bar, with nothing else.
 */
package com.cyrenex.maktabajibreel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class ResearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_research);

        //setup action bar
        MaktabaUtils.customizeActionBar(getSupportActionBar(), this, getString(R.string.action_research).toUpperCase(Locale.getDefault()));
    }
}
