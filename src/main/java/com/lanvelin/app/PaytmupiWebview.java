/*
 * Starts a plan payment by adding plan, amount, contact and return-URL parameters to a redirect
 * URL and opening it in a Custom Tab. It then waits for the result to come back as a deep link
 * that matches RETURN_SCHEME and RETURN_HOST. The result can arrive in onCreate of a new instance
 * or in onNewIntent of the existing one, and both paths go through isPaymentResultIntent and
 * handleReturnedUri. The planId is kept in shared preferences between launch and result, so a
 * recreated activity can still credit the plan. checkPaymentStatus reads the status parameter or
 * the path, and paymentHandled lets at most one of handleSuccess or handleFailure act before the
 * activity finishes.
 */
package com.lanvelin.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

/**
 * Paytm Payment Activity - Opens Payment in a Custom Tab
 *
 * The payment result comes back to this activity through the
 * fugiapp://payment-result-paytm deep link.
 */
public class PaytmupiWebview extends AppCompatActivity {

    private static final String TAG = "PAYTM_WEBVIEW";

    // successUrl is derived as:
    // same folder as redirectUrl + payment-success.php
    private static final String SUCCESS_PAGE_FILENAME = "payment-success.php";

    // Deep link scheme and host of the payment result
    private static final String RETURN_SCHEME = "fugiapp";
    private static final String RETURN_HOST = "payment-result-paytm";

    /**
     * Filled from the launch intent extras on a normal start. On a result-only start they stay
     * null, except planId, which restorePendingPaymentInfo reloads from preferences.
     */
    private String planId;
    private String planPrice;
    private String userPhone;
    private String userName;
    private String userEmail;
    private String redirectUrl;
    private String successUrl;

    /**
     * Set by the first success or failure, so later result deep links are ignored and back no
     * longer asks for confirmation. It is not saved across recreation.
     */
    private boolean paymentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the toolbar is looked up from this layout; the payment page opens outside the
        // activity, in a Custom Tab.
        setContentView(R.layout.activity_phone_pe_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        setTitle("Paytm Payment");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        // If activity is opened again with fugiapp://payment-result-paytm
        // then only handle result.
        if (isPaymentResultIntent(intent)) {
            // A result-only start skips reading the extras and never calls launchPayment, so no
            // second tab opens. planId is reloaded from preferences inside handleReturnedUri.
            handleReturnedUri(intent.getData());
            return;
        }

        // Normal first launch
        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");

        // Derive successUrl same folder + payment-success.php
        successUrl = deriveSuccessUrlFromRedirect(redirectUrl);

        MyApplication app = MyApplication.getInstance();

        if (app != null) {
            // Name and email come from the application object, not the intent, and fall back to
            // placeholders, so these query parameters are never null.
            userName = app.getUserName() != null ? app.getUserName() : "Guest";
            userEmail = app.getUserEmail() != null ? app.getUserEmail() : "guest@example.com";
        } else {
            userName = "Guest";
            userEmail = "guest@example.com";
        }

        // Normalises the given number or replaces it with a random valid-looking one; see
        // getValidIndianMobile.
        userPhone = getValidIndianMobile(userPhone);

        // A recreated screen keeps the payment tab that is already open.
        if (savedInstanceState == null) {
            launchPayment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the result URI instead of the original
        // launch intent.
        setIntent(intent);

        if (isPaymentResultIntent(intent)) {
            // Reached when the deep link is delivered to this existing instance, whose fields from
            // onCreate, including planId, are still set.
            handleReturnedUri(intent.getData());
        }
    }

    private boolean isPaymentResultIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        Uri data = intent.getData();

        if (data == null) {
            return false;
        }

        String scheme = data.getScheme();
        String host = data.getHost();

        // Scheme and host are compared case-insensitively; path and query are not checked, so any
        // URI with this scheme and host counts as a result.
        return scheme != null
                && host != null
                && RETURN_SCHEME.equalsIgnoreCase(scheme)
                && RETURN_HOST.equalsIgnoreCase(host);
    }

    /**
     * Builds the success page URL in the same folder as redirectUrl,
     * ignoring the query string of redirectUrl.
     */
    private String deriveSuccessUrlFromRedirect(String redirectUrl) {
        try {
            if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
                Log.w(TAG, "redirectUrl empty, cannot derive success URL");
                return null;
            }

            String base = redirectUrl.trim();

            // Example: "a/b/start.php?x=1" is cut to "a/b/start.php", its folder is "a/b/", and
            // the result is "a/b/payment-success.php".
            int qIndex = base.indexOf('?');

            if (qIndex != -1) {
                base = base.substring(0, qIndex);
            }

            int lastSlash = base.lastIndexOf('/');

            // A value with no slash has no folder to reuse, so null is returned and return_url is
            // later sent empty.
            if (lastSlash == -1) {
                Log.w(TAG, "redirectUrl has no folder, cannot derive success URL");
                return null;
            }

            String folder = base.substring(0, lastSlash + 1);

            return folder + SUCCESS_PAGE_FILENAME;

        } catch (Exception e) {
            Log.e(TAG, "Failed to derive success URL from redirectUrl", e);
            return null;
        }
    }

    /**
     * Strips every non-digit, drops a leading 91 only when exactly 12 digits remain, and accepts
     * the result only if it is 10 digits starting with 6 to 9. Example: "+91 " followed by a
     * ten-digit number starting with 9 becomes 12 digits, then that ten-digit number. Null, blank
     * or non-matching input gets a generated number.
     */
    private String getValidIndianMobile(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return generateRandomIndianMobile();
        }

        phone = phone.replaceAll("\\D", "");

        if (phone.length() == 12 && phone.startsWith("91")) {
            phone = phone.substring(2);
        }

        if (phone.length() == 10
                && (phone.startsWith("6")
                || phone.startsWith("7")
                || phone.startsWith("8")
                || phone.startsWith("9"))) {
            return phone;
        }

        return generateRandomIndianMobile();
    }

    /**
     * The first digit is nextInt(4) + 6, so 6 to 9, and nine random digits follow, so the output
     * always passes getValidIndianMobile's check.
     */
    private String generateRandomIndianMobile() {
        Random random = new Random();

        int firstDigit = random.nextInt(4) + 6;

        StringBuilder number = new StringBuilder();
        number.append(firstDigit);

        for (int i = 0; i < 9; i++) {
            number.append(random.nextInt(10));
        }

        String generated = number.toString();
        Log.d(TAG, "Generated mobile: " + generated);

        return generated;
    }

    private void launchPayment() {
        // Redirect URL and planId are required; without either, the activity closes before
        // anything is saved to preferences.
        if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
            Toast.makeText(this, "Payment Redirect URL missing!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (planId == null || planId.trim().isEmpty()) {
            Toast.makeText(this, "Plan ID missing!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An empty price is sent as "0", which buildPaymentUrl Base64-encodes.
        if (planPrice == null || planPrice.trim().isEmpty()) {
            planPrice = "0";
        }

        // Save planId because the activity can be recreated before the result comes back.
        savePendingPaymentInfo();

        String paymentUrl = buildPaymentUrl();

        Log.d(TAG, "PAYMENT_URL -> " + paymentUrl);

        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);

            CustomTabsIntent customTabsIntent = builder.build();
            // launchUrl can throw when no app can open the URI. The catch clears the saved planId
            // so that a later result does not pick up a stale plan.
            customTabsIntent.launchUrl(this, Uri.parse(paymentUrl));

        } catch (Exception e) {
            Log.e(TAG, "Unable to open payment", e);
            Toast.makeText(this, "Unable to open payment page!", Toast.LENGTH_LONG).show();
            clearPendingPaymentInfo();
            finish();
        }
    }

    /**
     * Relies on launchPayment having checked that redirectUrl is non-blank. Uses "&" when the URL
     * already has a query and "?" otherwise, and passes every value through Uri.encode. The amount
     * is first Base64 of the UTF-8 price, so "0" becomes "MA==" and then "MA%3D%3D".
     */
    private String buildPaymentUrl() {
        String finalRedirectUrl = redirectUrl.trim();

        String separator;

        if (finalRedirectUrl.contains("?")) {
            separator = "&";
        } else {
            separator = "?";
        }

        StringBuilder finalUrl = new StringBuilder();

        finalUrl.append(finalRedirectUrl)
                .append(separator)
                .append("planId=").append(Uri.encode(planId != null ? planId : ""))
                .append("&amount=").append(Uri.encode(base64(planPrice != null ? planPrice : "0")))
                .append("&mob=").append(Uri.encode(userPhone != null ? userPhone : ""))
                .append("&name=").append(Uri.encode(userName != null ? userName : ""))
                .append("&email=").append(Uri.encode(userEmail != null ? userEmail : ""))
                .append("&return_url=").append(Uri.encode(successUrl != null ? successUrl : ""));

        return finalUrl.toString();
    }

    private void handleReturnedUri(Uri uri) {
        if (uri == null) {
            return;
        }

        // Result deep links that arrive after the first one is processed are dropped here.
        if (paymentHandled) {
            return;
        }

        // On a result-only start planId is null, so it is reloaded before the status decides
        // anything.
        restorePendingPaymentInfo();

        Log.d(TAG, "PAYMENT_RETURN_URI -> " + uri);

        checkPaymentStatus(uri);
    }

    private void savePendingPaymentInfo() {
        // A single pending_plan_id key in a private preferences file links a launch to its result;
        // apply writes it asynchronously.
        getSharedPreferences("paytm_payment_prefs", MODE_PRIVATE)
                .edit()
                .putString("pending_plan_id", planId)
                .apply();
    }

    private void restorePendingPaymentInfo() {
        // Fills planId only when it is null or blank, so a value from the current launch beats the
        // stored one.
        if (planId == null || planId.trim().isEmpty()) {
            planId = getSharedPreferences("paytm_payment_prefs", MODE_PRIVATE)
                    .getString("pending_plan_id", null);
        }
    }

    private void clearPendingPaymentInfo() {
        // Called on every exit path: success, failure, launch error and user cancel.
        getSharedPreferences("paytm_payment_prefs", MODE_PRIVATE)
                .edit()
                .remove("pending_plan_id")
                .apply();
    }

    /**
     * Payment result handler.
     * Checks the "status" query parameter first, then the path segments.
     */
    private void checkPaymentStatus(Uri uri) {
        // Matching is case-insensitive after trimming. Any status containing "fail", such as
        // "PAYMENT_FAILED", counts as failure. A status in neither list falls through to the path
        // check instead of failing at once.
        String status = uri.getQueryParameter("status");

        if (status != null) {
            status = status.trim();

            if (status.equalsIgnoreCase("success")
                    || status.equalsIgnoreCase("txn_success")
                    || status.equalsIgnoreCase("ok")
                    || status.equalsIgnoreCase("completed")) {

                handleSuccessFromUri(uri);
                return;
            }

            if (status.equalsIgnoreCase("failed")
                    || status.equalsIgnoreCase("failure")
                    || status.equalsIgnoreCase("cancelled")
                    || status.equalsIgnoreCase("canceled")
                    || status.equalsIgnoreCase("error")
                    || status.toLowerCase().contains("fail")) {

                handleFailure();
                return;
            }
        }

        List<String> segments = uri.getPathSegments();

        if (segments != null) {
            // The first segment that matches a success or failure word decides the result. On
            // success the next segment is taken as the payment id; for example, path
            // /success/ABC123 gives "ABC123". Otherwise the query parameters are tried.
            for (int i = 0; i < segments.size(); i++) {
                String segment = segments.get(i);

                if (segment == null) {
                    continue;
                }

                if ("success".equalsIgnoreCase(segment)
                        || "txn_success".equalsIgnoreCase(segment)
                        || "completed".equalsIgnoreCase(segment)) {

                    String paymentId = null;

                    if (i + 1 < segments.size()) {
                        paymentId = segments.get(i + 1);
                    }

                    if (paymentId == null || paymentId.trim().isEmpty()) {
                        paymentId = getPaymentIdFromUri(uri);
                    }

                    handleSuccess(paymentId);
                    return;
                }

                if ("failed".equalsIgnoreCase(segment)
                        || "failure".equalsIgnoreCase(segment)
                        || "cancelled".equalsIgnoreCase(segment)
                        || "canceled".equalsIgnoreCase(segment)
                        || "error".equalsIgnoreCase(segment)) {

                    handleFailure();
                    return;
                }
            }
        }

        Log.d(TAG, "Unknown payment result: " + uri);

        // An unclear result is treated as failure.
        handleFailure();
    }

    private void handleSuccessFromUri(Uri uri) {
        String paymentId = getPaymentIdFromUri(uri);
        handleSuccess(paymentId);
    }

    private String getPaymentIdFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        // Tries the keys in this order and keeps the first non-blank value; returns null when none
        // has a value.
        String paymentId = uri.getQueryParameter("orderId");

        if (paymentId == null || paymentId.trim().isEmpty()) {
            paymentId = uri.getQueryParameter("order_id");
        }

        if (paymentId == null || paymentId.trim().isEmpty()) {
            paymentId = uri.getQueryParameter("txn_id");
        }

        if (paymentId == null || paymentId.trim().isEmpty()) {
            paymentId = uri.getQueryParameter("transaction_id");
        }

        if (paymentId == null || paymentId.trim().isEmpty()) {
            paymentId = uri.getQueryParameter("payment_id");
        }

        return paymentId;
    }

    private void handleSuccess(String paymentId) {
        if (paymentHandled) {
            return;
        }

        paymentHandled = true;

        restorePendingPaymentInfo();

        // With no plan nothing can be credited, so the user is told and the activity closes.
        // paymentHandled is already true at this point.
        if (planId == null || planId.trim().isEmpty()) {
            Toast.makeText(this, "Payment received but plan information is missing!", Toast.LENGTH_LONG).show();

            clearPendingPaymentInfo();
            finish();
            return;
        }

        if (paymentId == null || paymentId.trim().isEmpty()) {
            // A missing id becomes a prefix plus the current epoch milliseconds, so purchasedItem
            // always receives a non-empty id.
            paymentId = "PAYTM_" + System.currentTimeMillis();
        }

        Log.d(TAG, "PAYMENT_SUCCESS -> " + paymentId);

        Transaction transaction = new Transaction(this);
        // Passes planId, the payment id and the gateway label to Transaction.purchasedItem; the
        // last two arguments are empty.
        transaction.purchasedItem(planId, paymentId, "Paytm", "", "");

        Toast.makeText(this, "Payment Successful! Activating plan...", Toast.LENGTH_LONG).show();

        clearPendingPaymentInfo();

        finish();
    }

    private void handleFailure() {
        if (paymentHandled) {
            return;
        }

        // Set before finishing so that a second result, or a back press in between, takes no
        // further action.
        paymentHandled = true;

        Log.d(TAG, "PAYMENT_FAILED");

        Toast.makeText(this, "Payment Failed!", Toast.LENGTH_SHORT).show();

        clearPendingPaymentInfo();

        finish();
    }

    private static String base64(String input) {
        if (input == null) {
            return "";
        }

        // NO_WRAP keeps the output on one line, so it fits in a single query value.
        return Base64.encodeToString(
                input.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow always asks for confirmation, even after a result has been handled.
        showCancelDialog();
        return true;
    }

    @Override
    public void onBackPressed() {
        // After a result, back works normally; before that the user has to confirm cancelling.
        if (paymentHandled) {
            super.onBackPressed();
        } else {
            showCancelDialog();
        }
    }

    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Cancel payment?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // Clearing the pending plan means a success that later arrives in a new
                    // instance ends with the missing-plan message.
                    clearPendingPaymentInfo();
                    finish();
                })
                .setNegativeButton("No", null)
                .show();
    }
}
