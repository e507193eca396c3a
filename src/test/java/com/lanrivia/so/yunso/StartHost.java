/*
 * Drives the app under Robolectric's runner. It resolves the launch intent from the package
 * manager and polls until the first screen records a started activity. Each intent is then built
 * into a fully set-up activity by open. YunSoTest reuses launch and open, so the order is always
 * launch, then take the next started intent, then open it.
 */
package com.lanrivia.so.yunso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The host of the README's start command (not run by `mvn test`): it does Android's part, starting the
// app from its launcher activity, letting the splash do its work and handing each started intent on,
// and prints what the screens show.
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    // Builds the activity an intent names, as Android would
    static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; asSubclass throws ClassCastException when that class
        // is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the activity visible, so work done in
        // those steps has already happened on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Starts the launcher activity and returns it once the splash has started the next one
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // At most 200 rounds of 50 ms, about ten seconds. Real time passes for any work off the
        // main thread, and idling the main looper runs what that work posted back. peek leaves the
        // intent in place for the caller to take.
        for (int i = 0; i < 200 && shadowOf(start).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returned even when nothing was started within the limit.
        return start;
    }

    @Test
    public void start() throws Exception {
        // getNextStartedActivity consumes the intent the polling loop only peeked at.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        System.out.println("StartActivity hands on: " + next.getExtras());
        Activity main = open(next);
        System.out.println(main.getClass().getSimpleName() + " title: " + main.getTitle());
        WebView webView = main.findViewById(R.id.webView);
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        // The most recently created dialog of the run, or null when none was made.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("No update dialog");
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        // Prints the three button labels in positive, neutral, negative order.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            System.out.println("[" + dialog.getButton(button).getText() + "]");
        }
    }
}
