/*
 * Opens a full-screen WebView, titled with the licenses string, and loads the address that
 * StringDecoder returns.
 */
package com.pridatia.fpm;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import strings.StringDecoder;

public class LicenseViewer extends AppCompatActivity {
    @Override   //displaying the link which has all the licenses
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.pref_licenses_title));

        WebView webView = new WebView(getApplicationContext());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(StringDecoder.decode(-7047863324533447394L));
    }
}
