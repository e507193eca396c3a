/*
 * Checks the app's screens under Robolectric with a custom WebView shadow. The helper main builds
 * MainActivity from the same extras the splash hands on. show stands in for the renderer: it sets
 * ShadowPage.title, pushes a history entry and reports progress 100. Dialogs, started intents, the
 * clipboard and toasts are then read back through shadows. One test starts a Python stub server
 * and goes through StartHost's launch path end to end.
 */
package com.lanrivia.so.yunso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = YunSoTest.ShadowPage.class)
public class YunSoTest {

    // The shadow WebView renders nothing; this one also gives the title of the page a test has shown
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and every test; a title read without a
         * preceding show sees whatever the last show left.
         */
        static String title;

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    /**
     * Sent as the "dlink" extra by main and also expected from the stub server, so both paths
     * compare against one value.
     */
    private static final String DLINK = "http://app.yunso.example/downapp.php";

    private static MainActivity main(String status, String host, String version) {
        // All extras are strings. The '#' in detail is the line break the update dialog turns into
        // "\n", as updateDialogButtons asserts.
        Intent intent = new Intent().putExtra("status", status).putExtra("host", host).putExtra("version", version)
                .putExtra("dlink", DLINK).putExtra("detail", "新版本#更快");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity main) {
        return main.findViewById(R.id.webView);
    }

    // Does the renderer's part: the WebView goes to url and finishes loading a page with this title
    private static void show(MainActivity main, String url, String title) {
        ShadowPage.title = title;
        WebView webView = webView(main);
        // The history entry makes getUrl return url and gives back navigation somewhere to go.
        // Progress 100 is what the activity treats as a finished load, hiding the bar and reading
        // the title.
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    }

    // Picks an item of the popup menu that the action bar item "more" opens
    private static void popup(MainActivity main, int id) {
        // Clicking "more" makes the activity build popupMenu; performIdentifierAction then runs
        // that item's handler by id, with no flags.
        shadowOf(main).clickMenuItem(R.id.more);
        main.popupMenu.getMenu().performIdentifierAction(id, 0);
    }

    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Valid only after something was copied; with an empty clipboard getPrimaryClip gives
        // null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent started(Activity activity) {
        // Consumes the intent, so successive calls return successive starts and null once none are
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the click posted, such as dismissing or starting an activity, before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHandsServedUpdateInfoToMain() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // The stub is started on the port the JVM's HTTP proxy setting names, which is how the
        // app's requests to the example hosts reach it here.
        Process server = new ProcessBuilder("python3", "stubs/update_server.py", port).start();
        try {
            // Waits up to 100 × 100 ms for a TCP connect to succeed; try-with-resources closes the
            // probe socket. If the stub never comes up, the loop just ends and the asserts below
            // fail.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    break;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            Activity start = StartHost.launch();
            WebView cnzz = start.findViewById(R.id.cnzzView);
            assertEquals("http://app.yunso.example/cnzzapp.html", shadowOf(cnzz).getLastLoadedUrl());
            // The splash finishes itself once it has handed on the next intent.
            assertTrue(start.isFinishing());
            Intent next = started(start);
            assertEquals("OK", next.getStringExtra("status"));
            assertEquals("2", next.getStringExtra("version"));
            assertEquals(DLINK, next.getStringExtra("dlink"));
            // The served details pass through the intent unchanged, '#' separators included.
            assertEquals("云搜 2.0 已发布#1.搜索更快#2.修复已知问题", next.getStringExtra("detail"));
            Activity main = StartHost.open(next);
            assertEquals("http://so.yunso.example/?from=app", shadowOf(webView(main)).getLastLoadedUrl());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void startWithNoServerStillOpensMain() throws Exception {
        // With nothing answering, sendGet takes its IOException path. The splash then hands on an
        // empty status, and MainActivity falls back to the default host and shows no dialog.
        assertEquals("", HttpRequest.sendGet("http://app.yunso.example/appver.html"));
        Intent next = started(StartHost.launch());
        assertEquals("", next.getStringExtra("status"));
        Activity main = StartHost.open(next);
        assertEquals("http://so.yunso.example", shadowOf(webView(main)).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDialogButtons() {
        // Version "2" brings up the update dialog, while "1" does not (see the next test).
        MainActivity main = main("OK", "", "2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级提示", shadowOf(dialog).getTitle());
        assertEquals("新版本\n更快", shadowOf(dialog).getMessage());
        // Positive opens the download link in another app and finishes MainActivity.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent view = started(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DLINK, view.getDataString());
        assertTrue(main.isFinishing());

        // Each main call builds a new activity whose dialog becomes the latest one, so the clicks
        // below hit a fresh dialog.
        main("OK", "", "2");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(DLINK, clip());
        assertEquals("复制下载地址成功！", ShadowToast.getTextOfLatestToast());

        main = main("OK", "", "2");
        // Negative only dismisses: no intent is started and the activity stays.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(started(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void versionOneHasNoDialogAndOnlyAnHttpHostIsTaken() {
        // The host extra is used only when it carries the http scheme; the bare host name falls
        // back to the default.
        MainActivity main = main("OK", "http://so2.yunso.example", "1");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("http://so2.yunso.example", shadowOf(webView(main)).getLastLoadedUrl());
        main = main("OK", "so2.yunso.example", "1");
        assertEquals("http://so.yunso.example", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void browseTitlesResultPagesAndTheHomePage() {
        MainActivity main = main("", "", "");
        WebView webView = webView(main);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The app appends its tag to the WebView's default user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" YunSo1.0"));
        ProgressBar bar = main.findViewById(R.id.myProgressBar);
        // Below 100 the bar shows and follows the progress.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        ActionBar actionBar = main.getSupportActionBar();
        for (String url : new String[]{"http://pan.baidu.com/s/1", "http://so.yunso.example/article-pid-7.html",
                "http://so.yunso.example/?keyword=电影"}) {
            // For a drive link, an article page and a result page, the page title is cut at the
            // first '-', so "电影-百度云搜索…" becomes "电影", and the up arrow is shown.
            show(main, url, "电影-百度云搜索百度网盘下载地址");
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(url, "电影", main.getTitle());
            assertTrue(url, (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        }
        shadowOf(main).clickMenuItem(R.id.more);
        assertNotNull(main.popupMenu.getMenu().findItem(R.id.copy_url));

        // On the home page the title is always "云搜", whether the page gives none or its own. The
        // up arrow goes away and the popup drops copy_url but keeps about.
        show(main, "http://so.yunso.example/", null);
        assertEquals("云搜", main.getTitle());
        show(main, "http://so.yunso.example/", "云搜 - 百度云搜索");
        assertEquals("云搜", main.getTitle());
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(main).clickMenuItem(R.id.more);
        assertNull(main.popupMenu.getMenu().findItem(R.id.copy_url));
        assertNotNull(main.popupMenu.getMenu().findItem(R.id.about));
    }

    @Test
    public void errorPageAndClearCache() {
        MainActivity main = main("", "", "");
        // A page titled "找不到网页" counts as an error: the error layout replaces the WebView.
        show(main, "http://so.yunso.example/?keyword=a", "找不到网页");
        View error = main.findViewById(R.id.error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView(main).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.error_view)).getText().toString().contains("服务器返回错误"));
        // clearCache reloads the same URL; the next normal page brings the WebView back.
        main.findViewById(R.id.clearCache).performClick();
        assertEquals("http://so.yunso.example/?keyword=a", shadowOf(webView(main)).getLastLoadedUrl());
        show(main, "http://so.yunso.example/?keyword=a", "a-百度云搜索");
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, webView(main).getVisibility());
    }

    @Test
    public void nonHttpLinksAndDownloadsGoToAnotherApp() {
        MainActivity main = main("", "", "");
        WebView webView = webView(main);
        // Schemes other than http(s) are taken over (true) and sent to another app; https returns
        // false, so the WebView loads it and no intent is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "baiduyun://s/1"));
        assertEquals("baiduyun://s/1", started(main).getDataString());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://pan.baidu.com/s/1"));
        assertNull(started(main));
        // Downloads are not handled in place but opened with ACTION_VIEW on the file URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://pan.baidu.com/a.apk", "", "", "", 1);
        Intent view = started(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://pan.baidu.com/a.apk", view.getDataString());
        // checkActivities makes startActivity throw when no app resolves the intent. The
        // overriding path still returns true for an unknown scheme, so the activity copes with
        // that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "noapp://s/1"));
    }

    @Test
    public void popupMenuItems() throws Exception {
        MainActivity main = main("", "", "");
        String page = "http://so.yunso.example/?keyword=a";
        show(main, page, "a");
        popup(main, R.id.pop_share);
        // Sharing goes through a chooser whose wrapped text ends with the download link.
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(DLINK));
        popup(main, R.id.copy_url);
        assertEquals(page, clip());
        assertEquals("地址已成功复制到剪切板", ShadowToast.getTextOfLatestToast());
        popup(main, R.id.open_url);
        assertEquals(page, started(main).getDataString());
        popup(main, R.id.refresh_url);
        // refresh reloads exactly once.
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());
        popup(main, R.id.feedback);
        assertEquals("http://www.yunso.example/126.html", started(main).getDataString());
        popup(main, R.id.about);
        // about starts AboutActivity, built here through the same open path as the launcher's
        // intents.
        assertTrue(StartHost.open(started(main)) instanceof AboutActivity);
    }

    @Test
    public void upArrowAndBackKeyGoBack() {
        MainActivity main = main("", "", "");
        show(main, "http://so.yunso.example/", "云搜");
        show(main, "http://so.yunso.example/?keyword=a", "a");
        show(main, "http://so.yunso.example/?keyword=b", "b");
        // Three shows leave three history entries. The up arrow goes back one, and the back key,
        // reported as handled, goes back one more.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals("http://so.yunso.example/?keyword=a", webView(main).getUrl());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://so.yunso.example/", webView(main).getUrl());
    }

    @Test
    public void aboutShowsNotesAndLinksAndItsMenuCloses() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        TextView text = about.findViewById(R.id.about_textView);
        assertEquals("关于云搜", about.getTitle());
        assertTrue(text.getText().toString().contains("当前版本：1.0 beta"));
        assertTrue(text.getText().toString().contains("更新时间：2016-01-11"));
        // The two links come in text order: the search site, then the main site.
        // LinkMovementMethod makes them tappable.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://so.yunso.example", links[0].getURL());
        assertEquals("http://www.yunso.example", links[1].getURL());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Both the up arrow and the myhome item finish the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        about = Robolectric.setupActivity(AboutActivity.class);
        shadowOf(about).clickMenuItem(R.id.myhome);
        assertTrue(about.isFinishing());
    }
}
