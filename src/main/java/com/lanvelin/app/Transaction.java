/*
 * Posts one purchase to the backend's transaction endpoint and reacts to its answer. purchasedItem
 * takes the user id from MyApplication, so MyApplication's onCreate must already have run; it
 * builds a JSON body and sends it base64-encoded as "data". On success the handler copies the
 * answer's message and success flag into Constant.GET_SUCCESS_MSG, shows the message, and finishes
 * the activity given to the constructor only when the flag is 1.
 */
package com.lanvelin.app;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.lanvelin.util.API;
import com.lanvelin.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a purchase with the backend, shows its answer and, when the backend took it, closes the screen.
 */
public class Transaction {

    private static final String TAG = "TRANSACTION";

    private final Activity activity;

    public Transaction(Activity activity) {
        this.activity = activity;
    }

    public void purchasedItem(String planId, String paymentId, String paymentGateway,
                              String couponCode, String discount) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // API declares no instance fields, so Gson turns it into an empty object, and the purchase
        // fields below are added to that object.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("user_id", MyApplication.getInstance().getUserId_2());
        json.addProperty("plan_id", planId);
        json.addProperty("payment_id", paymentId);
        json.addProperty("payment_gateway", paymentGateway);
        json.addProperty("coupon_code", couponCode);
        json.addProperty("discount", discount);
        // The whole JSON text travels base64-encoded in a single "data" form field rather than as
        // separate parameters.
        params.put("data", API.toBase64(json.toString()));
        client.post(Constant.PURCHASE_PLAN, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String message = null;
                try {
                    // The answer is read as {"VIDEO_STREAMING_APP":[{"msg":…,"success":…}, …]}.
                    // Each element overwrites message and the flag, so with two elements only the
                    // second one's msg and success count.
                    JSONArray jsonArray = new JSONObject(new String(response)).getJSONArray("VIDEO_STREAMING_APP");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objJson = jsonArray.getJSONObject(i);
                        message = objJson.getString("msg");
                        Constant.GET_SUCCESS_MSG = objJson.getInt("success");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable purchase answer", e);
                    // An unreadable answer, or one with a missing key, is only logged: no toast is
                    // shown and the screen stays open.
                    return;
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                if (Constant.GET_SUCCESS_MSG == 1) {
                    activity.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // A failed request or an error status is only logged; the user sees nothing and
                // the screen stays open.
                Log.e(TAG, "Purchase not recorded: " + statusCode, e);
            }
        });
    }
}
