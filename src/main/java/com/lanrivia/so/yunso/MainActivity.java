/*
 * Runs the app's main screen, a WebView that browses a search site. onCreate first calls
 * checkupdate, which reads the extras from the launch intent, may replace the start address with a
 * received host and may show an upgrade dialog. It then calls webinit, which configures the
 * WebView and loads that address. Each time a page finishes loading, the chrome client records
 * currentUrl, shows either the page or an error panel, and sets the title, the up arrow and
 * menuid. The overflow popup inflates menuid when opened, so its copy, open and refresh actions
 * work on the last completed page.
 */
package com.lanrivia.so.yunso;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private Button clearbtn;
    /**
     * Menu resource for the popup, switched between more_main and more_other after each finished
     * load and read only when the popup is built.
     */
    private int menuid;
    /**
     * Address loaded once by webinit; after that, navigation is tracked through currentUrl
     * instead.
     */
    private String strUrl;
    private String currentUrl;
    private TextView errorview;
    private LinearLayout layout;
    private ProgressBar bar;
    private PopupWindow pop;
    PopupMenu popupMenu;
    Menu menu;
    private ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        errorview=findViewById(R.id.error_view);
        layout=findViewById(R.id.error_layout);
        clearbtn=findViewById(R.id.clearCache);
        clearbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is first replaced by an empty HTML document and then currentUrl is
                // loaded again; no cache-clearing call is made here.
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.loadUrl(currentUrl);
            }
        });
        menuid=R.menu.more_main;
        actionBar=getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // checkupdate must run before webinit, because it sets strUrl, the address webinit loads.
        checkupdate();
        webinit();
    }

    private void checkupdate(){
        strUrl="http://so.yunso.example";//初始化地址
        currentUrl="http://so.yunso.example";
        Intent intent=getIntent();
        String strStatus=intent.getStringExtra("status");
        // Both addresses stay at the built-in site unless the status extra contains "OK" and the
        // host extra contains "http"; for example, a host of "example.org" is ignored.
        if(strStatus.contains("OK")) {
            String host = intent.getStringExtra("host");
            if (host.contains("http")) {
                strUrl = host;
                currentUrl=host;
            }
            String strnum = intent.getStringExtra("version");
            // The version extra is parsed as a decimal integer, and only a value above 1 shows the
            // upgrade dialog: "2" shows it, "1" does not.
            if (Integer.parseInt(strnum) > 1) {
                final String dlink = intent.getStringExtra("dlink");
                String detail = intent.getStringExtra("detail");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Each '#' in the detail text becomes a line break, so "a#b" is shown on two
                // lines.
                detail=detail.replace("#","\n");
                builder.setMessage(detail);
                builder.setTitle("升级提示");
                // This opens dlink in whatever app handles ACTION_VIEW and then finishes this
                // activity; the neutral button instead copies dlink and keeps the app open.
                builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intentt = new Intent();
                        intentt.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(dlink);
                        intentt.setData(content_url);
                        startActivity(intentt);
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setNeutralButton("复制地址", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //获取剪贴板管理器：
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData textCd = ClipData.newPlainText("url", dlink);
                        cmb.setPrimaryClip(textCd);
                        Toast.makeText(MainActivity.this, "复制下载地址成功！", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void webinit(){
        bar=findViewById(R.id.myProgressBar);
        webView=findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        //支持javascript
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //-----UserAgent------
        String UA = settings.getUserAgentString();
        // Appends a fixed token to the platform's default user agent, so every request from this
        // WebView carries it.
        UA += " YunSo1.0";
        settings.setUserAgentString(UA);
        //------DownLoadListener--------
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        //------WebViewClient-----
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //return true拦截（自己处理），比如这么加载的 view.loadUrl(url); return false  用系统默认处理
                boolean result = false;
                // http and https links return false and load inside the WebView; any other scheme,
                // such as mailto:, goes to ACTION_VIEW. If no app handles it, the exception is
                // printed, but the load is still consumed by returning true.
                if(!url.startsWith("http:") && !url.startsWith("https:")){
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    result = true;
                }
                return result;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 the bar is shown and advanced; at 100 the bar is hidden and the page
                // state is evaluated.
                if(newProgress==100)
                {
                    bar.setVisibility(View.GONE);
                    //实时获取当前地址
                    currentUrl=webView.getUrl();
                    String title=webView.getTitle();
                    // A null title is turned into an empty string so the contains checks below
                    // cannot throw.
                    if(title==null) title="";
                    // A title containing this text counts as a load failure: the WebView is hidden
                    // and the error panel is shown, whose button reloads currentUrl.
                    if(title.contains("找不到网"))
                    {
                        String strtemp = "<H1><b>对不起，服务器返回错误！</b></H1>";
                        strtemp += "<H2><b>可能原因有：</b></H2>";
                        strtemp += "<p>1、您当前没有连接网络，请检查网络是否畅通</p>";
                        strtemp += "<p>2、服务器暂时无法访问，请稍候再试</p>";
                        strtemp += "<p>3、您也可以尝试刷新下缓存，也许会有用哦</p>";
                        errorview.setText(Html.fromHtml(strtemp));
                        errorview.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }
                    else {
                        String url = webView.getUrl();
                        // Two fixed suffixes are stripped from the page title before it is used as
                        // the activity title.
                        title=title.replace("-百度云搜索", "").replace("百度网盘下载地址", "");
                        // URLs matching any of these three patterns are treated as inner pages:
                        // they get the stripped title, the more_other popup and an up arrow that
                        // goes back. Every other page gets the fixed title, the main popup and no
                        // up arrow.
                        if(url.contains("baidu"))
                        {
                            MainActivity.this.setTitle(title);
                            menuid=R.menu.more_other;
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }else if(url.contains("article-pid-"))
                        {
                            MainActivity.this.setTitle(title);
                            menuid = R.menu.more_other;
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }else if(url.contains("keyword="))
                        {
                            MainActivity.this.setTitle(title);
                            menuid=R.menu.more_other;
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }else{
                            MainActivity.this.setTitle("云搜");
                            menuid=R.menu.more_main;
                            actionBar.setDisplayHomeAsUpEnabled(false);
                        }
                        errorview.setVisibility(View.GONE);
                        layout.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }else {
                    // The bar was hidden when the previous load reached 100, so it is shown again
                    // when the next load reports progress.
                    if(View.GONE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.loadUrl(strUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The action bar always uses the fixed main menu; page-dependent items live only in the
        // popup built from menuid.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow steps back through WebView history rather than leaving the
                // activity.
                webView.goBack();
                break;
            case R.id.more:
            {
                // A new popup is built on every tap, anchored to the action item and filled from
                // the menuid set by the last completed load. Items from both menu resources are
                // handled in one switch, and ids not in the inflated menu simply never arrive.
                popupMenu = new PopupMenu(this, findViewById(R.id.more));
                menu = popupMenu.getMenu();
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(menuid, menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override  // 判断点击的是哪个选项
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.pop_share:
                                shareText();
                                break;
                            case R.id.copy_url:
                                //获取剪贴板管理器：
                                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData textCd = ClipData.newPlainText("url", currentUrl);
                                cmb.setPrimaryClip(textCd);
                                Toast.makeText(MainActivity.this, "地址已成功复制到剪切板", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.open_url:
                                Intent intentt = new Intent();
                                intentt.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(currentUrl);
                                intentt.setData(content_url);
                                startActivity(intentt);
                                Toast.makeText(MainActivity.this, "正在打开地址...", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.refresh_url:
                                webView.reload();
                                Toast.makeText(MainActivity.this, "正在刷新地址,请稍候...", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.feedback:
                                Intent intentf = new Intent();
                                intentf.setAction(Intent.ACTION_VIEW);
                                Uri feedback_url = Uri.parse("http://www.yunso.example/126.html");
                                intentf.setData(feedback_url);
                                startActivity(intentf);
                                break;
                            case R.id.about:
                                Intent intent=new Intent();
                                intent.setClass(MainActivity.this,AboutActivity.class);
                                startActivity(intent);
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a fixed plain-text message through a chooser, so the list of target apps is shown on
     * every share.
     */
    public void shareText(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "嗨，给你分享一个百度云搜索神器，千万资源免费下载哦~下载地址：http://app.yunso.example/downapp.php");
        shareIntent.setType("text/plain");
        //设置分享列表的标题，并且每次都显示分享列表
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is no history left does it end the
        // whole process.
        if((keyCode == KeyEvent.KEYCODE_BACK)){
            //如果可以返回
            if(webView.canGoBack()){
                webView.goBack();//返回上一页面
                return true;
            }else{
                System.exit(0);//退出程序
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Hands every download URL to ACTION_VIEW; the user agent, content disposition, mime type and
     * length are not used.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
