/*
 * Runs a payment checkout inside an in-app WebView. Plan and buyer details are read from the
 * launching Intent and packed into a JSON object. That object is Base64-encoded, URL-encoded and
 * sent as the data query parameter of the redirect URL. A WebViewClient checks every finished page
 * for a gateway result, reading it first from query parameters, then from path segments, then from
 * the page body parsed as JSON. All three checks and both result handlers share the paymentHandled
 * flag, so a result is acted on at most once. Success records the purchase through Transaction and
 * closes after a short delay, while failure closes at once.
 */
package com.lanvelin.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanvelin.util.RandomIdGenerator;
import com.google.gson.JsonObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EasybuzzWebview extends AppCompatActivity {

    private static final String TAG = "EASYBUZZ_WEBVIEW";

    MyApplication myApplication;
    ProgressDialog pDialog;

    WebView webView;

    /**
     * redirectUrl is the base to which ?data=... is appended and has no default. successUrl only
     * travels inside the payload as return_url, because return pages are recognised by the
     * "easy_success" or "/success/" text rather than by comparing against it.
     */
    String redirectUrl;
    String planId;
    String planPrice;

    String userName;
    String userEmail;
    String userPhone;

    String successUrl;

    // Ensure payment is processed only once
    private volatile boolean paymentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide both R.id.toolbar and R.id.webView, since both are looked up
        // without a null check.
        setContentView(R.layout.activity_phone_pe_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();

        // Any of these extras may be null. loadEasybuzzPayment puts "" or "0" in place of missing
        // buyer fields, but redirectUrl gets no substitute.
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");

        userName = intent.getStringExtra("userName");
        userEmail = intent.getStringExtra("userEmail");
        userPhone = intent.getStringExtra("userPhone");

        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both by the gateway page and by the evaluateJavascript body read in
        // step 3 of the page check.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Compatibility mode lets an HTTPS page load some HTTP subresources, with the WebView
        // deciding which ones.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // JS console debugging
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is logged under its own tag, and returning the super result
                // keeps the default console handling.
                Log.d("EASYBUZZ_WEBVIEW_CONSOLE", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        // This must run last, because it uses webView and the settings applied above.
        loadEasybuzzPayment();
    }

    /**
     * Builds the payload and loads it. Example: name "A", price "99" and the other extras missing
     * give {"name":"A","email":"","phone":"","amount":"99","productinfo":"Subscription
     * Plan","return_url":""}. That text is Base64-encoded as one line (NO_WRAP) and then
     * percent-escaped, yielding redirectUrl?data=<escaped base64>.
     */
    private void loadEasybuzzPayment() {

        try {
            JsonObject dataJson = new JsonObject();
            dataJson.addProperty("name", userName != null ? userName : "");
            dataJson.addProperty("email", userEmail != null ? userEmail : "");
            dataJson.addProperty("phone", userPhone != null ? userPhone : "");
            // The amount goes out as a string, not a number, and is "0" when no price was passed.
            dataJson.addProperty("amount", planPrice != null ? planPrice : "0");
            dataJson.addProperty("productinfo", "Subscription Plan");
            dataJson.addProperty("return_url", successUrl != null ? successUrl : "");

            // getBytes("UTF-8") declares a checked exception. It and any other failure here land
            // in the outer catch, which shows a toast and closes the screen.
            String base64Data =
                    Base64.encodeToString(dataJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);

            // Standard Base64 can contain '+', '/' and '='. Uri.encode escapes them so the value
            // survives as a query parameter.
            String encodedData = Uri.encode(base64Data);

            // Build the final URL
            String finalUrl = redirectUrl + "?data=" + encodedData;

            Log.d(TAG, "PAYMENT_URL -> " + finalUrl);

            // load payment page and attach a client that watches for return URL/ payment id
            showProgressDialog("Loading payment...");
            // The flag is reset before every load so the new page's result can be handled.
            paymentHandled = false;

            webView.loadUrl(finalUrl);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The dialog is dismissed on every finished page, including intermediate
                    // redirects. Later calls do nothing because dismissProgressDialog checks
                    // isShowing.
                    dismissProgressDialog();
                    Log.d(TAG, "onPageFinished -> " + url);

                    // Once a result has been handled, later pages are not inspected again.
                    if (url == null || paymentHandled) {
                        super.onPageFinished(view, url);
                        return;
                    }

                    // If the page is the gateway's return/callback, check query parameters or path segments
                    Uri uri = Uri.parse(url);

                    // 1) If redirect contains status/payment_id as query params, handle directly
                    if (url.contains("easy_success") || url.contains("/success/")) {

                        // try parse query parameters first
                        String statusParam = uri.getQueryParameter("status");
                        // A status query parameter takes precedence over the path and the body. A
                        // status other than success, failed or failure still returns here, so
                        // "/success/?status=pending" leaves the payment unhandled and the page
                        // stays open.
                        if (statusParam != null) {
                            if (statusParam.equalsIgnoreCase("success")) {
                                paymentHandled = true;
                                String paymentId = uri.getQueryParameter("payment_id");
                                handlePaymentSuccess(paymentId, view);
                            } else if (statusParam.equalsIgnoreCase("failed") || statusParam.equalsIgnoreCase("failure")) {
                                paymentHandled = true;
                                handlePaymentFailed();
                            }
                            super.onPageFinished(view, url);
                            return;
                        }

                        // 2) If no query params, try last segments (path: /success/<payment_id>)
                        List<String> segs = uri.getPathSegments();
                        // Expects a path ending in /<status>/<id>. Example: "/pay/success/abc123"
                        // gives lastButOne "success" and id "abc123". "/pay/success/" has segments
                        // [pay, success], so lastButOne is "pay" and the check falls through to
                        // step 3.
                        if (segs != null && segs.size() >= 2) {
                            String lastButOne = segs.get(segs.size() - 2); // 'success' or 'failed'
                            String maybePaymentId = segs.get(segs.size() - 1);

                            if ("success".equalsIgnoreCase(lastButOne)) {
                                paymentHandled = true;
                                handlePaymentSuccess(maybePaymentId, view);
                                super.onPageFinished(view, url);
                                return;
                            } else if ("failed".equalsIgnoreCase(lastButOne) || "failure".equalsIgnoreCase(lastButOne)) {
                                paymentHandled = true;
                                handlePaymentFailed();
                                super.onPageFinished(view, url);
                                return;
                            }
                        }

                        // 3) If still unknown, attempt to read page JSON via JS injection
                        try {
                            // The callback runs later with the body as a JSON-encoded string, for
                            // example "\"{\\\"status\\\":\\\"success\\\"}\"". It checks
                            // paymentHandled again because another page may have been handled in
                            // the meantime.
                            view.evaluateJavascript("(function(){try{return document.body.innerText}catch(e){return ''}})();", value -> {
                                // value will be a JSON string literal (escaped)
                                if (value == null || paymentHandled) return;

                                // unescape surrounding quotes and try parse JSON
                                String txt = value.replaceAll("^\"|\"$", "");
                                // Strips the outer quotes, drops escaped newlines, tabs and
                                // carriage returns, and turns \" back into a plain quote. Other
                                // escape sequences are left as they are.
                                txt = txt.replace("\\n", "").replace("\\t", "").replace("\\r", "").replace("\\\"", "\"").trim();
                                if (txt.startsWith("{")) {
                                    try {
                                        JSONObject json = new JSONObject(txt);
                                        // The null fallback makes a missing key come back as null,
                                        // and an unrecognised status leaves the payment unhandled.
                                        String status = json.optString("status", null);
                                        if (status != null) {
                                            if ("success".equalsIgnoreCase(status)) {
                                                paymentHandled = true;
                                                // optString without a fallback returns "" for a
                                                // missing payment_id, so handlePaymentSuccess
                                                // generates an id instead.
                                                handlePaymentSuccess(json.optString("payment_id"), view);
                                            } else if ("failed".equalsIgnoreCase(status) || "failure".equalsIgnoreCase(status)) {
                                                paymentHandled = true;
                                                handlePaymentFailed();
                                            }
                                        }
                                    } catch (JSONException jex) {
                                        // not JSON - ignore
                                    }
                                }
                            });
                        } catch (Exception jsEx) {
                            // Only logged: the page stays open and waits for a later page to
                            // finish.
                            Log.w(TAG, "evaluateJavascript exception: " + jsEx.getMessage());
                        }
                    }

                    super.onPageFinished(view, url);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error loading Easybuzz payment: " + e.getMessage());
            Toast.makeText(this, "Error loading payment gateway", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Called when payment is confirmed successful.
     * Activate subscription using paymentId if present, or generate one.
     */
    private void handlePaymentSuccess(String paymentIdFromGateway, WebView view) {
        // mark handled so we don't process twice
        if (!paymentHandled) {
            // Callers in this class have already set the flag. Setting it here also covers any
            // other caller.
            paymentHandled = true;
        }

        // stop any further loads
        if (view != null) {
            try {
                // Stops further loads so no later page triggers callbacks while the screen is
                // closing.
                view.stopLoading();
            } catch (Exception ignored) { }
        }

        // A null or empty gateway id is replaced by a generated one with the prefix "EASYBUZZ", so
        // purchasedItem always receives an id.
        String paymentId = (paymentIdFromGateway != null && !paymentIdFromGateway.isEmpty())
                ? paymentIdFromGateway
                : RandomIdGenerator.generateRandomId("EASYBUZZ");

        Log.d(TAG, "Payment success, activating plan. paymentId=" + paymentId + " planId=" + planId);

        Transaction purchase = new Transaction(this);
        // Records the plan purchase under the gateway label "Easybuzz", with the last two
        // arguments left empty.
        purchase.purchasedItem(planId, paymentId, "Easybuzz", "", "");

        // close after a short delay
        new Handler().postDelayed(() -> {
            // Runs 800 ms after the purchase call. The Handler is created on the main thread, so
            // the toast and finish run there.
            Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();
            finish();
        }, 800);
    }

    /**
     * Failure records nothing and closes immediately, with no delay.
     */
    private void handlePaymentFailed() {
        if (!paymentHandled) {
            paymentHandled = true;
        }
        Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showProgressDialog(String msg) {
        // Creates the dialog again if needed, so this can be called even when pDialog is null.
        if (pDialog == null) pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        // The dialog cannot be cancelled by the user, so only onPageFinished removes it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up button closes at once, with no confirmation, even while a payment is in progress.
        finish();
        return true;
    }
}
