/*
 * Shows the About screen: the theme, locale and upper-cased action bar title are set up first,
 * then the version text is filled from the app's own package info. Tapping one of the social icons
 * opens a fixed web address, chosen by the icon's view id, through an ACTION_VIEW intent.
 */
package com.cyrenex.maktabajibreel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MaktabaUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        MaktabaUtils.setLocale(this);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        MaktabaUtils.customizeActionBar(actionBar,
                this,
                getString(R.string.action_about).toUpperCase(Locale.getDefault()));

        // The version name is read from the package manager. The catch swallows every exception,
        // so a failed lookup or a missing view leaves the layout's own text in place.
        try {
            String versionName = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            getApplicationContext().getPackageName(), 0)
                    .versionName;
            TextView tvVersion = (TextView) findViewById(
                    R.id.about_app_version);
            tvVersion.setText(versionName);
        } catch (Exception e) {

        }
    }

    public void socialIconClick(View v) {
        // A view id other than the three handled cases leaves url empty, and that empty value is
        // still parsed and sent in the intent below.
        String url = "";
        switch (v.getId()) {
            case R.id.image_website:
                url = "http://www.library.example";
                break;

            case R.id.image_facebook:
                url = "https://www.facebook.com/ExampleLibrary";
                break;

            case R.id.image_youtube:
                url = "https://www.youtube.com/c/ExampleLibrary";
                break;
        }

        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setData(Uri.parse(url));
        startActivity(localIntent);
    }
}
