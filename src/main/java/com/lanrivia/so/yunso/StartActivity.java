/*
 * Runs a fullscreen splash screen that loads a page into a WebView while update information is
 * fetched on a background thread through HttpRequest.sendGet. The fetch is stretched to at least
 * SHOW_TIME_MIN so the splash stays visible. When it finishes, onPostExecute pulls tagged values
 * out of the response, passes them as string extras to MainActivity and finishes itself.
 */
package com.lanrivia.so.yunso;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartActivity extends Activity {

    /**
     * Minimum splash time in milliseconds: if the fetch takes 300 ms the task sleeps another 500;
     * if it takes 1200 ms it does not sleep.
     */
    private static final int SHOW_TIME_MIN = 800;

    private WebView cnzz;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cnzz=findViewById(R.id.cnzzView);
        WebSettings settings = cnzz.getSettings();
        settings.setJavaScriptEnabled(true);
        // Removes any JavaScript interface registered under this name from the WebView.
        cnzz.removeJavascriptInterface("searchBoxJavaBredge_");
        cnzz.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Users will not jump to the system browser after clicking the connection.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        cnzz.loadUrl("http://app.yunso.example/cnzzapp.html");

        //-----检查更新----------
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // The timing and the sleep run inside doInBackground, so the wait never blocks the
                // UI thread.
                long startTime = System.currentTimeMillis();
                String result = loadUpdateInfo();
                long loadingTime = System.currentTimeMillis() - startTime;
                if (loadingTime < SHOW_TIME_MIN) {
                    try {
                        Thread.sleep(SHOW_TIME_MIN - loadingTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String str) {
                String status="";String host="";String version="";String dlink="";String detail="";
                // The other tags are read only when the exact status tag is present; otherwise all
                // five extras are empty strings, and MainActivity keeps its built-in address and
                // shows no dialog.
                if(str.contains("<status>OK</status>")){
                    status="OK";
                    host = findSubString(str,"<Host>(.*)</Host>");
                    version = findSubString(str,"<num>(.*)</num>");
                    dlink = findSubString(str,"<dlink>(.*)</dlink>");
                    detail = findSubString(str,"<detail>(.*)</detail>");
                }
                Intent intent=new Intent();
                intent.putExtra("status",status);
                intent.putExtra("host",host);
                intent.putExtra("version",version);
                intent.putExtra("dlink",dlink);
                intent.putExtra("detail",detail);
                intent.setClass(StartActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
                super.onPostExecute(str);
            }
        }.execute();
    }
    // Returns the first group of the last match, or "" when nothing matches
    private String findSubString(String str,String sub){
        String r = "";
        Pattern pattern = Pattern.compile(sub);
        Matcher matcher = pattern.matcher(str);
        // (.*) is greedy and '.' does not match line breaks, so one match runs to the last closing
        // tag on the same line: "<num>2</num><num>3</num>" yields "2</num><num>3".
        while (matcher.find()){
            r= matcher.group(1);
        }
        return r;
    }

    private String loadUpdateInfo() {
        return HttpRequest.sendGet("http://app.yunso.example/appver.html");
    }
}
