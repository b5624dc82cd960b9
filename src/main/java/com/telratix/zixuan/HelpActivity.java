/*
 * Shows a help web page in a full-screen activity. The launching intent supplies the page address
 * in its "url" extra and the header text in its "title" extra. The WebView loads the page with
 * JavaScript and zoom turned off, a single-column layout, UTF-8 as the default text encoding, and
 * the app cache on.
 */
package com.telratix.zixuan;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpActivity extends BaseActivity {

    private ZixuanApplication app;

    private TextView titleCenter;
    private WebView wvhelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ZixuanApplication) getApplication();

        // The title bar must be removed before setContentView, because Android throws an exception
        // if a window feature is requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉信息栏
        setContentView(R.layout.activity_help);

        titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(getIntent().getStringExtra("title"));

        wvhelp = (WebView) findViewById(R.id.webviewhelp);
        WebSettings ws = wvhelp.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setAllowFileAccess(true);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setAppCacheEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The extra is passed straight to loadUrl, so whatever address the caller supplies is the
        // page that opens.
        String strURL = getIntent().getStringExtra("url");
        wvhelp.loadUrl(strURL);
    }
}
