package com.lanvelin.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.lanvelin.util.API;
import com.lanvelin.util.Constant;
import com.lanvelin.util.EncryptUtil;
import com.lanvelin.util.RandomIdGenerator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUProActivity extends AppCompatActivity {

    private static final String TAG = "PAYU_WEBVIEW";

    /**
     * A returning URI is recognised only when both its scheme and its host match these values;
     * isPaymentResultIntent compares them ignoring case.
     */
    private static final String RETURN_SCHEME = "fugiapp";
    private static final String RETURN_HOST = "payment-result-payu";

    MyApplication myApplication;
    ProgressDialog pDialog;

    /**
     * Stops setResult from saving the phone and launching the payment a second time if another
     * successful update response arrives.
     */
    private boolean phoneUpdated = false;
    private boolean paymentHandled = false;

    /**
     * setResult needs these values later. strPhoneNo is set just before the update request, and
     * strMessage holds the last msg from the server response.
     */
    String strPhoneNo, strMessage;
    String userPhone;
    String redirectUrl;
    String planId, planPrice;

    String successUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pe_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(getString(R.string.payment));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        Intent intent = getIntent();

        // A return URI that opens a fresh instance is handled straight away, and the extras are
        // never read. planId is then taken from preferences by restorePendingPaymentInfo.
        if (isPaymentResultIntent(intent)) {
            handleReturnedUri(intent.getData());
            return;
        }

        planId = intent.getStringExtra("planId");
        planPrice = intent.getStringExtra("planPrice");
        userPhone = intent.getStringExtra("userPhone");
        redirectUrl = intent.getStringExtra("redirectUrl");
        successUrl= intent.getStringExtra("successUrl");

        // With no stored phone number, nothing launches here; the launch happens later from
        // setResult, once the number has been accepted.
        if (myApplication.getUserPhone().isEmpty()) {
            showErrorPhone("PayU-Money");
        } else if (savedInstanceState == null) { // a recreated screen keeps the payment tab that is already open

            String data = null;
            try {
                // Any exception from encryption or from the launch is rethrown unchecked and ends
                // onCreate with that exception.
                data = EncryptUtil.encryptData(myApplication.getUserName(), myApplication.getUserEmail(),
                        myApplication.getUserPhone(),
                        planPrice,
                        "Basic PLan",
                        successUrl);
                launchPayUPayment(data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the Intent means later getIntent calls return the return URI rather than the
        // original extras.
        setIntent(intent);

        // A new Intent that is not a payment result is ignored, so an open payment keeps waiting.
        if (isPaymentResultIntent(intent)) {
            handleReturnedUri(intent.getData());
        }
    }

    private boolean isPaymentResultIntent(Intent intent) {
        if (intent == null) return false;

        Uri data = intent.getData();
        if (data == null) return false;

        String scheme = data.getScheme();
        String host = data.getHost();

        if (scheme == null || host == null) return false;

        return RETURN_SCHEME.equalsIgnoreCase(scheme)
                && RETURN_HOST.equalsIgnoreCase(host);
    }

    //region Launch Payment
    private void launchPayUPayment(String data) {
        // A missing URL only shows a toast and leaves the screen open, while a missing plan id
        // closes it.
        if (redirectUrl == null || redirectUrl.trim().isEmpty()) {
            Toast.makeText(this, "Payment URL not found", Toast.LENGTH_SHORT).show();
            return;
        }

        if (planId == null || planId.trim().isEmpty()) {
            Toast.makeText(this, "Plan ID missing!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Saved before the tab opens, so a return that reaches a new instance, whose extras lack
        // planId, can still find it. Only one plan is stored, so each launch overwrites the
        // previous one.
        savePendingPaymentInfo();

        // data is appended exactly as EncryptUtil returned it; it is not URL-encoded here.
        String payUrl = redirectUrl
                .concat("?")
                .concat("data=")
                .concat(data);

        Log.d(TAG, "PAYMENT_URL -> " + payUrl);

        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);

            CustomTabsIntent customTabsIntent = builder.build();
            // If the tab cannot be opened, for example because no browser is available, the stored
            // plan id is cleared and the screen closes.
            customTabsIntent.launchUrl(this, Uri.parse(payUrl));
        } catch (Exception e) {
            Log.e(TAG, "Unable to open payment", e);
            Toast.makeText(this, "Unable to open payment page!", Toast.LENGTH_LONG).show();
            clearPendingPaymentInfo();
            finish();
        }
    }
    //endregion

    //region Handle Returned Uri
    private void handleReturnedUri(Uri data) {
        if (data == null) return;

        // Prevent duplicate processing
        if (paymentHandled) return;

        // handleSuccess needs planId, and a fresh instance only has it in preferences.
        restorePendingPaymentInfo();

        Log.d(TAG, "PAYMENT_RETURN_URI -> " + data);

        checkPaymentStatus(data);
    }
    //endregion

    //region Store planId
    private void savePendingPaymentInfo() {
        getSharedPreferences("payu_payment_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_plan_id", planId)
                .apply();
    }

    /**
     * A value already in memory wins, so preferences are read only when the extras did not supply
     * a plan id.
     */
    private void restorePendingPaymentInfo() {
        // If planId already exists in memory, no need to restore
        if (planId != null && !planId.trim().isEmpty()) {
            return;
        }

        planId = getSharedPreferences("payu_payment_prefs", Context.MODE_PRIVATE)
                .getString("pending_plan_id", null);
    }

    private void clearPendingPaymentInfo() {
        getSharedPreferences("payu_payment_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("pending_plan_id")
                .apply();
    }
    //endregion

    //region Payment Validation
    private void checkPaymentStatus(Uri uri) {

        List<String> segs = uri.getPathSegments();

        if (segs != null && !segs.isEmpty()) {

            String status = segs.get(0);

            if ("success".equalsIgnoreCase(status) || "200".equals(status)) {

                String paymentId = null;

                // A success path with no second segment passes null, and handleSuccess then
                // generates an id.
                if (segs.size() > 1) {
                    paymentId = segs.get(1);
                }

                handleSuccess(paymentId);
                return;
            }

            if ("failed".equalsIgnoreCase(status) || "500".equals(status)) {
                handleFailure();
                return;
            }
        }

        // Fallback for query params
        String status = uri.getQueryParameter("status");

        // The fallback only recognises "?status=success&payment_id=..."; any other URI, including
        // status=pending or no status at all, is treated as failure.
        if (status != null && status.equalsIgnoreCase("success")) {
            String paymentId = uri.getQueryParameter("payment_id");
            handleSuccess(paymentId);
            return;
        }

        Log.d(TAG, "Unknown payment result: " + uri);
        handleFailure();
    }
    //endregion

    //region Handle Success
    private void handleSuccess(String paymentId) {

        // Both handlers check this flag first, so a second return URI cannot record the purchase
        // twice or close the screen twice.
        if (paymentHandled) return;

        paymentHandled = true;
        restorePendingPaymentInfo();

        // Without a plan id no purchase is recorded, even though the gateway reported success.
        if (planId == null || planId.trim().isEmpty()) {
            Toast.makeText(this, "Payment received but plan information is missing!", Toast.LENGTH_LONG).show();
            clearPendingPaymentInfo();
            finish();
            return;
        }

        // null, blank or the literal text "NULL" (any case) is replaced by a generated id with the
        // prefix "PAYU_".
        if (paymentId == null || paymentId.trim().isEmpty() || "NULL".equalsIgnoreCase(paymentId)) {
            paymentId = RandomIdGenerator.generateRandomId("PAYU_");
        }

        Log.d(TAG, "Payment Success Verified -> " + paymentId);

        // Records the purchase under the gateway label "PayU-Money Android", with the last two
        // arguments left empty.
        new Transaction(this)
                .purchasedItem(planId, paymentId, "PayU-Money Android", "", "");

        Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();

        clearPendingPaymentInfo();
        finish();
    }
    //endregion

    //region Handle Failure
    private void handleFailure() {

        if (paymentHandled) return;

        paymentHandled = true;

        Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();

        // Clearing the stored id means a stale plan cannot be matched to a later return.
        clearPendingPaymentInfo();
        finish();
    }
    //endregion

    //region Helper Methods
    public String encode(String plainString) {
        // getBytes() with no argument uses the platform default charset, and NO_WRAP keeps the
        // output on one line.
        return Base64.encodeToString(plainString.getBytes(), Base64.NO_WRAP);
    }

    public void showErrorPhone(String paymentName) {
        // The dialog is titled with the gateway name. OK leads to the phone entry dialog, while
        // the negative button has an empty label and no listener.
        new AlertDialog.Builder(this)
                .setTitle(paymentName)
                .setMessage(getString(R.string.add_number))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        addYourNumber();
                    }
                })
                .setNegativeButton("", null)
                .show();
    }

    private void addYourNumber() {
        final Dialog dialog = new Dialog(this, R.style.MyTheme);
        dialog.setContentView(R.layout.number_update);
        dialog.setCancelable(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        Button btnContinue = dialog.findViewById(R.id.btnContinue);
        EditText edtPhone = dialog.findViewById(R.id.editText_number);

        // Checks run in order: empty input, then Patterns.PHONE, which accepts digits along with
        // common separators such as spaces, dashes, parentheses and a leading plus.
        btnContinue.setOnClickListener(v -> {
            if (edtPhone.getText().toString().isEmpty()) {
                Toast.makeText(this, "please enter phone number.", Toast.LENGTH_SHORT).show();
            } else if (isValidMobile(edtPhone.getText().toString())) {

                strPhoneNo = edtPhone.getText().toString();

                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The request body is the API object serialized by Gson, plus user_id and phone.
                // It is Base64-encoded through API.toBase64 and posted as the form field data.
                JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
                json.addProperty("user_id", myApplication.getUserId_2());
                json.addProperty("phone", strPhoneNo);
                params.put("data", API.toBase64(json.toString()));
                asyncHttpClient.post(Constant.UPDATE_PHONE_NUMBER, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgressDialog("Loading...");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Any HTTP success closes both dialogs, whatever the body says; the
                        // server's verdict is read only from the JSON below.
                        dialog.dismiss();
                        dismissProgressDialog();

                        String res = new String(response);

                        try {
                            JSONObject mainJson = new JSONObject(res);
                            // Expects {"VIDEO_STREAMING_APP":[{"msg":...,"success":n}]}, and with
                            // several entries the last one wins. On a parse error, strMessage and
                            // the shared Constant.GET_SUCCESS_MSG keep whatever they held before,
                            // and setResult still runs.
                            JSONArray jsonArray = mainJson.getJSONArray("VIDEO_STREAMING_APP");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject objJson = jsonArray.getJSONObject(i);
                                strMessage = objJson.getString("msg");
                                Constant.GET_SUCCESS_MSG = objJson.getInt("success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        setResult();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // A failed request only hides the progress dialog. The number dialog stays
                        // open, so the user can try again.
                        dismissProgressDialog();
                    }
                });
            } else {
                Toast.makeText(this, "please enter valid phone number.", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    private void setResult() {

        // A success value of 0 means the server rejected the number, and its message is shown. Any
        // other value saves the number locally and launches the payment 500 ms later.
        if (Constant.GET_SUCCESS_MSG == 0) {
            showToast(strMessage);
        } else {

            if (!phoneUpdated) {
                phoneUpdated = true;
                myApplication.savePhone(myApplication.getUserId_2(), strPhoneNo);
                userPhone = strPhoneNo;

                showProgressDialog("PayU-Money Loading...");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Runs after savePhone, so the encrypted payload is built from the phone
                        // the application reports once the number is saved.
                        String data = EncryptUtil.encryptData(myApplication.getUserName(), myApplication.getUserEmail(),
                                myApplication.getUserPhone(),
                                planPrice,
                                "Basic PLan",
                                successUrl);

                        dismissProgressDialog();
                        launchPayUPayment(data);
                    }
                }, 500);
            }
        }
    }

    private boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    private void showProgressDialog(String msg) {
        // Relies on the pDialog created in onCreate; there is no null check here.
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up button asks for confirmation instead of closing directly.
        showAlert();
        return true;
    }

    @Override
    public void onBackPressed() {

        // Once a result has been handled, back behaves normally; before that it asks for
        // confirmation.
        if (paymentHandled) {
            super.onBackPressed();
            return;
        }

        showAlert();
    }

    private void showAlert() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to leave without making payment?");

        builder.setPositiveButton("Yes", (dialog, which) -> {

            // Leaving clears the stored plan id, so a later return to a fresh instance finds no
            // plan and records nothing.
            clearPendingPaymentInfo();
            finish();
        });

        // Choosing No only closes the prompt, and the payment keeps waiting for its return URI.
        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());

        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }
    //endregion
}
