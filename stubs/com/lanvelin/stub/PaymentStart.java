/*
 * THE START, and the stand-in for Android's and the browser's part of a payment (Robolectric is the host):
 * starts the backend and gateway stand-in (StubServer), signs a user in, starts the chosen screen with the intent
 * extras the rest of the app passes, then acts as the WebView or the Custom Tab's browser: fetches what the screen
 * loaded or opened, follows redirects, hands each page to the WebView's client, and resolves a fugiapp:// deep link
 * through the package manager to deliver it to the waiting screen as Android does. The tests use the same parts.
 *
 * mvn -q test -Dtest=PaymentStart -Dgateway=easebuzz|payu|paytm|phonepe -DplanId=7 -DplanPrice=199
 *     [-DuserId=… -DuserName=… -DuserEmail=… -DuserPhone=…]   (-DuserPhone= signs in a user without a phone)
 *     [-DnewPhone=9876543210]                     (typed into the phone form when the screen asks for one)
 */
package com.lanvelin.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvelin.app.EasybuzzWebview;
import com.lanvelin.app.PayUProActivity;
import com.lanvelin.app.PaytmupiWebview;
import com.lanvelin.app.PhonePeWebview;
import com.lanvelin.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentStart {

    private static final Map<String, Class<? extends Activity>> SCREENS = Map.of(
            "easebuzz", EasybuzzWebview.class, "payu", PayUProActivity.class,
            "paytm", PaytmupiWebview.class, "phonepe", PhonePeWebview.class);

    /** The gateway's start page (redirectUrl) and the backend's return page (successUrl) of each screen. */
    private static final Map<String, String[]> PAGES = Map.of(
            "easebuzz", new String[] {"easebuzz/pay", "easebuzz/easy_success"},
            "payu", new String[] {"payu/pay", "payu/return"},
            "paytm", new String[] {"paytm/pay", "paytm/payment-success.php"},
            "phonepe", new String[] {"phonepe/pay", "phonepe/return"});

    @Test
    public void start() throws Exception {
        StubServer stub = StubServer.start();
        signIn(System.getProperty("userId", "1"), System.getProperty("userName", "Asha Rao"),
                System.getProperty("userEmail", "asha@example.com"), System.getProperty("userPhone", "9876543210"));
        String gateway = System.getProperty("gateway", "easebuzz");
        ActivityController<? extends Activity> screen = open(gateway,
                System.getProperty("planId", "1"), System.getProperty("planPrice", "199"));
        int toasts = print(0);
        Dialog asked = ShadowDialog.getLatestDialog();
        if (asked != null && !(asked instanceof ProgressDialog) && System.getProperty("newPhone") != null) {
            System.out.println("typed phone: " + System.getProperty("newPhone"));
            enterPhone(System.getProperty("newPhone"));
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            toasts = print(toasts);
        }
        List<String> visited = new ArrayList<>();
        ActivityController<? extends Activity> result = browse(screen, visited);
        visited.forEach(url -> System.out.println("opened: " + url));
        await(() -> result.get().isFinishing());
        print(toasts);
        System.out.println("screen closed: " + result.get().isFinishing());
        System.out.println("purchases kept by the backend: " + stub.purchases);
    }

    private static int print(int toastsSeen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message != null ? message.getText() : "phone number form"));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return ShadowToast.shownToastCount();
    }

    /** Puts the signed-in user where MyApplication reads it. */
    public static void signIn(String userId, String userName, String userEmail, String userPhone) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Activity.MODE_PRIVATE).edit()
                .putString("user_id", userId).putString("user_name", userName)
                .putString("user_email", userEmail).putString("user_phone", userPhone).commit();
    }

    /** Starts a gateway's screen with the intent extras the rest of the app passes. */
    public static ActivityController<? extends Activity> open(String gateway, String planId, String planPrice)
            throws IOException {
        String server = StubServer.start().url();
        SharedPreferences user = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user", Activity.MODE_PRIVATE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SCREENS.get(gateway))
                .putExtra("planId", planId).putExtra("planPrice", planPrice)
                .putExtra("redirectUrl", server + PAGES.get(gateway)[0])
                .putExtra("successUrl", server + PAGES.get(gateway)[1])
                .putExtra("userName", user.getString("user_name", ""))
                .putExtra("userEmail", user.getString("user_email", ""))
                .putExtra("userPhone", user.getString("user_phone", ""));
        return Robolectric.buildActivity(SCREENS.get(gateway), intent).setup();
    }

    /** Answers the phone dialog with OK if it shows, then types the phone into the number form and sends it. */
    public static Dialog enterPhone(String phone) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.findViewById(R.id.btnContinue) == null) {
            dialog.findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.editText_number)).setText(phone);
        dialog.findViewById(R.id.btnContinue).performClick();
        return dialog;
    }

    /**
     * Acts as the browser for what the screen opened: a Custom Tab's page chain up to its fugiapp:// deep link,
     * which is delivered as Android does, or the WebView's pages, each handed to its client.
     * Adds each URL to visited; returns the screen that holds the result.
     */
    public static ActivityController<? extends Activity> browse(ActivityController<? extends Activity> screen,
                                                                 List<String> visited) throws Exception {
        WebView webView = screen.get().findViewById(R.id.webView);
        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null || shadowOf(webView).getLastLoadedUrl() != null);
        Intent tab = shadowOf(screen.get()).getNextStartedActivity();
        if (tab != null && Intent.ACTION_VIEW.equals(tab.getAction())) {
            String url = tab.getDataString();
            while (url.startsWith("http")) {
                visited.add(url);
                url = fetch(url)[0];
            }
            visited.add(url);
            return deliver(url, screen);
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null) return screen;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        while (true) {
            visited.add(url);
            String[] page = fetch(url);
            if (page[0] == null) {
                client.onPageFinished(webView, url);
                ValueCallback<String> script = shadowOf(webView).getLastEvaluatedJavascriptCallback();
                // A real WebView's evaluateJavascript hands back the JSON-encoded result of the
                // evaluated script. Here the callback always receives the whole page body as a
                // JSON string, whatever the script was.
                if (script != null) script.onReceiveValue(JSONObject.quote(page[1]));
                return screen;
            }
            url = page[0];
            if (client.shouldOverrideUrlLoading(webView, url)) return screen;
            client.onPageStarted(webView, url, null);
        }
    }

    /** A deep link as Android delivers it: resolved through the package manager, handed to the waiting instance. */
    public static ActivityController<? extends Activity> deliver(String url, ActivityController<? extends Activity> waiting)
            throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> screen = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // Android passes a link to an existing instance through onNewIntent only for singleTask,
        // singleInstance, or singleTop when that instance is on top, and otherwise starts a new
        // activity. Here any live instance of the resolved class receives the link, whatever its
        // launch mode.
        if (waiting.get().getClass() == screen && !waiting.get().isFinishing() && !waiting.get().isDestroyed()) {
            return waiting.newIntent(intent);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the main looper, its clock with the real one, until done holds (five seconds at most): answers and delays land. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** GETs a page: its redirect target (null when none) and its body. */
    private static String[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {status / 100 == 3 ? connection.getHeaderField("Location") : null, body};
    }
}
