/*
 * Loads a payment page inside a WebView by adding amount, phone, name, email and return URL to a
 * redirect URL. It then checks every URL the WebView starts, finishes or navigates to for a
 * success or failure signal. checkPaymentStatus looks at a status parameter, then the successUrl
 * prefix, then the path segments, and paymentHandled lets only the first verdict act. If the
 * application has no stored phone, the page loads only after the user enters a number, which is
 * posted to the server and saved before loadPhonePeGateway runs. One ProgressDialog is shared by
 * the page load and the phone update.
 */
package com.lanvelin.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanvelin.util.API;
import com.lanvelin.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class PhonePeWebview extends AppCompatActivity {

    private static final String TAG = "PHONEPE_WEBVIEW";
    private WebView webView;
    /**
     * All are read from the intent extras in onCreate. successUrl is supplied by the caller, not
     * derived, and userPhone is replaced after a successful phone update.
     */
    private String planId, planPrice, userPhone, redirectUrl, successUrl, userName, userEmail;
    private MyApplication myApplication;
    private ProgressDialog pDialog;
    /**
     * Holds the typed number between validation and the server callback that saves it.
     */
    private String strPhoneNo;
    /**
     * Set by the first success or failure; every later URL check returns at once.
     */
    private boolean paymentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl = intent.getStringExtra("successUrl");
        userName = intent.getStringExtra("userName");
        userEmail = intent.getStringExtra("userEmail");
        
        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        setupWebView();

        // Checks the phone stored in the application, not the userPhone extra. An empty one shows
        // the add-number prompt instead of loading the page.
        if (myApplication.getUserPhone().isEmpty()) {
            showErrorPhone("PhonePe");
        } else {
            loadPhonePeGateway();
        }
    }

    private void setupWebView() {
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this must run after webView is found.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new WebChromeClient());
    }

    private void loadPhonePeGateway() {
        // Without a redirect URL there is nothing to load, so the activity closes.
        if (redirectUrl == null || redirectUrl.isEmpty()) {
            Toast.makeText(this, "Redirect URL missing!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String finalName = (userName != null && !userName.isEmpty()) ? userName : "Customer";
        String finalEmail = (userEmail != null && !userEmail.isEmpty()) ? userEmail : "user@example.com";

        // Uri.Builder encodes each appended value itself. The amount is Base64 of the price, so
        // "0" is sent as "MA==" before query encoding. planId is not sent; it is only used in
        // handleSuccess.
        Uri.Builder builder = Uri.parse(redirectUrl).buildUpon();
        builder.appendQueryParameter("amount", encode(planPrice));
        builder.appendQueryParameter("mob", userPhone);
        builder.appendQueryParameter("name", finalName);
        builder.appendQueryParameter("email", finalEmail);
        builder.appendQueryParameter("return_url", successUrl);
        
        String finalUrl = builder.build().toString();
        
        Log.d(TAG, "Loading PhonePe Gateway: " + finalUrl);
        showProgressDialog("Connecting to PhonePe...");

        webView.loadUrl(finalUrl);

        // The same check runs at page start, page finish and each navigation, so one redirect can
        // be seen up to three times, and paymentHandled stops the repeats. Each call to this
        // method installs a new client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url != null) checkPaymentStatus(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
                if (url != null) checkPaymentStatus(url);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) checkPaymentStatus(url);
                // Returning false lets the WebView load every URL itself, including result pages.
                return false;
            }
        });
    }

    private void checkPaymentStatus(String url) {
        if (paymentHandled) return;

        Log.d(TAG, "Checking URL: " + url);
        Uri uri = Uri.parse(url);

        // 1. Check the status query parameter
        String status = uri.getQueryParameter("status");
        if (status != null) {
            // The status is compared lowercased but not trimmed; "200" also counts as success.
            String lowerStatus = status.toLowerCase();
            if (lowerStatus.equals("success") || lowerStatus.equals("ok") || lowerStatus.equals("200")) {
                extractAndHandleSuccess(uri);
                return;
            }
            // Substring matching, so values such as "user_cancelled" or "ERROR_X" count as
            // failure.
            if (lowerStatus.contains("fail") || lowerStatus.contains("cancel") || lowerStatus.contains("error")) {
                handleFailure();
                return;
            }
        }

        // 2. Check if it's the success redirect (a failed status on it was taken above)
        if (successUrl != null && url.startsWith(successUrl)) {
            extractAndHandleSuccess(uri);
            return;
        }

        // 3. Fallback: check the path segments
        List<String> segments = uri.getPathSegments();
        // The first segment equal to "success", or containing "fail" or "cancel", decides the
        // result; for example, /pay/success means success. When nothing matches, the state is left
        // unchanged and the next URL is checked.
        for (String segment : segments) {
            String lower = segment.toLowerCase();
            if (lower.equals("success")) {
                extractAndHandleSuccess(uri);
                return;
            }
            if (lower.contains("fail") || lower.contains("cancel")) {
                handleFailure();
                return;
            }
        }
    }

    private void extractAndHandleSuccess(Uri uri) {
        // Only a null value falls through to the next key. An empty value stops the search, and
        // handleSuccess then replaces it with a generated id.
        String paymentId = uri.getQueryParameter("payment_id");
        if (paymentId == null) paymentId = uri.getQueryParameter("txn_id");
        if (paymentId == null) paymentId = uri.getQueryParameter("transaction_id");
        if (paymentId == null) paymentId = uri.getQueryParameter("order_id");
        handleSuccess(paymentId);
    }

    /**
     * Shows no toast and does not finish the activity itself; it only records the purchase. planId
     * can be null here.
     */
    private void handleSuccess(String paymentId) {
        if (paymentHandled) return;
        paymentHandled = true;
        
        if (paymentId == null || paymentId.isEmpty()) {
            // A missing id becomes a prefix plus the current epoch milliseconds.
            paymentId = "PP_" + System.currentTimeMillis();
        }
        
        Log.d(TAG, "Payment Success Verified: " + paymentId);
        
        Transaction transaction = new Transaction(this);
        transaction.purchasedItem(planId, paymentId, "PhonePe", "", "");
    }

    private void handleFailure() {
        if (paymentHandled) return;
        paymentHandled = true;
        Log.d(TAG, "Payment Failure detected");
        Toast.makeText(this, "Payment Canceled or Failed", Toast.LENGTH_SHORT).show();
        finish();
    }

    private String encode(String input) {
        if (input == null) return "";
        // getBytes uses the platform default charset; NO_WRAP keeps the value on one line.
        return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
    }

    public void showErrorPhone(String gatewayName) {
        new AlertDialog.Builder(this)
                .setTitle(gatewayName)
                .setMessage(getString(R.string.add_number))
                .setPositiveButton(R.string.ok, (dialog, which) -> addYourNumber())
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .show();
    }

    private void addYourNumber() {
        Dialog dialog = new Dialog(this, R.style.MyTheme);
        dialog.setContentView(R.layout.number_update);
        // Cancelable, so dismissing it leaves the activity open with nothing loaded.
        dialog.setCancelable(true);
        Button btnContinue = dialog.findViewById(R.id.btnContinue);
        EditText edtPhone = dialog.findViewById(R.id.editText_number);
        btnContinue.setOnClickListener(v -> {
            String phone = edtPhone.getText().toString();
            // An empty entry is rejected; otherwise Patterns.PHONE must match the whole string
            // before the server update starts.
            if (phone.isEmpty()) Toast.makeText(this, "Please enter phone number.", Toast.LENGTH_SHORT).show();
            else if (Patterns.PHONE.matcher(phone).matches()) {
                strPhoneNo = phone;
                updatePhone(dialog);
            } else Toast.makeText(this, "Invalid phone number.", Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void updatePhone(Dialog dialog) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        Gson gson = new Gson();
        // The request JSON starts from the fields API serialises to, adds user_id and phone, and
        // is sent Base64-encoded as the single "data" parameter.
        JsonObject jsObj = (JsonObject) gson.toJsonTree(new API());
        jsObj.addProperty("user_id", myApplication.getUserId_2());
        jsObj.addProperty("phone", strPhoneNo);
        params.put("data", API.toBase64(jsObj.toString()));
        
        client.post(Constant.UPDATE_PHONE_NUMBER, params, new AsyncHttpResponseHandler() {
            @Override public void onStart() { showProgressDialog("Updating..."); }
            // Any success callback is taken as saved, and the response body is not read. The
            // number is then stored locally and the page loads with it.
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                dialog.dismiss();
                myApplication.savePhone(myApplication.getUserId_2(), strPhoneNo);
                userPhone = strPhoneNo;
                loadPhonePeGateway();
            }
            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The entry dialog stays open after a failure, so the user can try again.
                dismissProgressDialog();
                Toast.makeText(PhonePeWebview.this, "Update failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProgressDialog(String msg) {
        if (pDialog == null) pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        pDialog.setCancelable(false);
        // The message is updated either way; isShowing prevents a second show of the same dialog.
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction avoids leaking the dialog's window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow shares the back logic, including WebView history.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history; only on the first page does it ask whether to
        // cancel, and confirming finishes without recording a result.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Cancel payment?")
                    .setPositiveButton("Yes", (dialog, which) -> finish())
                    .setNegativeButton("No", null)
                    .show();
        }
    }
}
