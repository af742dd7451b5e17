/*
 * Robolectric tests that open each gateway screen through PaymentStart as the user signed in by
 * the @Before method, and drive it with browse, enterPhone or direct calls. Each test checks
 * StubServer's gatewayRequests (what the gateway read), its purchases (what the backend kept) and
 * what the user saw: toasts, dialogs and a finishing screen. payPaid holds the shared paid path,
 * and each gateway test then checks its own request fields.
 */
package com.lanvelin.app;

import static com.lanvelin.stub.PaymentStart.await;
import static com.lanvelin.stub.PaymentStart.browse;
import static com.lanvelin.stub.PaymentStart.enterPhone;
import static com.lanvelin.stub.PaymentStart.open;
import static com.lanvelin.stub.PaymentStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.lanvelin.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** One test for each thing the payment screens do, through the screens as the app starts them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private StubServer stub;

    @Before
    public void signInUser() throws Exception {
        stub = StubServer.start();
        // Cleared because the assertions read element 0 of the list as this test's purchase.
        stub.purchases.clear();
        signIn("11", "Asha Rao", "asha@example.com", "9876543210");
    }

    /** Pays plan 7 at the gateway, paid by this test's call; returns what the gateway read and checks the purchase. */
    private Map<String, String> payPaid(String gateway, String paymentGateway) throws Exception {
        // Marks the next payment as paid at StubServer before the screen starts it.
        stub.payNextPayment();
        ActivityController<? extends Activity> screen = browse(open(gateway, "7", "199"), new ArrayList<>());
        // Waits at most five seconds, await's limit, until both a purchase is kept and the screen
        // is finishing; if either is missing, the test fails.
        assertTrue(await(() -> !stub.purchases.isEmpty() && screen.get().isFinishing()));
        // The latest gateway request belongs to this payment. Its payment_id is copied into the
        // expected map because the test cannot know the id in advance.
        Map<String, String> request = stub.gatewayRequests.get(stub.gatewayRequests.size() - 1);
        assertEquals(Map.of("user_id", "11", "plan_id", "7", "payment_id", request.get("payment_id"),
                "payment_gateway", paymentGateway), stub.purchases.get(0));
        // The planPrice passed to open must reach the gateway unchanged as amount.
        assertEquals("199", request.get("amount"));
        return request;
    }

    @Test
    public void easebuzzPaymentIsRecordedAndCloses() throws Exception {
        Map<String, String> request = payPaid("easebuzz", "Easybuzz");
        assertEquals("asha@example.com", request.get("email"));
        assertTrue(await(() -> ShadowToast.showedToast("Payment Successful")));
    }

    @Test
    public void payuPaymentSendsEncryptedDataAndIsRecordedFromTheDeepLink() throws Exception {
        Map<String, String> request = payPaid("payu", "PayU-Money Android");
        assertEquals("Asha Rao", request.get("name"));
        assertEquals("9876543210", request.get("phone"));
        assertEquals("Basic PLan", request.get("productinfo"));
        // return_url must equal the successUrl extra that open built from StubServer's url.
        assertEquals(stub.url() + "payu/return", request.get("return_url"));
        assertTrue(ShadowToast.showedToast("Payment Successful"));
    }

    @Test
    public void paytmPaymentIsRecordedFromTheDeepLink() throws Exception {
        Map<String, String> request = payPaid("paytm", "Paytm");
        assertEquals(stub.url() + "paytm/payment-success.php", request.get("return_url"));
        assertEquals("9876543210", request.get("mob"));
    }

    @Test
    public void phonePePaymentIsRecordedAndTheBackendClosesTheScreen() throws Exception {
        Map<String, String> request = payPaid("phonepe", "PhonePe");
        assertEquals("Asha Rao", request.get("name"));
        assertTrue(ShadowToast.showedToast("Plan purchased"));
    }

    @Test
    public void missingPhoneIsAskedForSavedAndThePaymentGoesOn() throws Exception {
        // Signing in again with an empty phone makes the screen ask for a number instead of
        // loading the gateway page, which the null last-loaded URL below confirms.
        signIn("11", "Asha Rao", "asha@example.com", "");
        ActivityController<? extends Activity> screen = open("phonepe", "7", "199");
        WebView webView = screen.get().findViewById(R.id.webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // enterPhone answers the asking dialog and submits the number form. The screen must then
        // store the number at the backend (stub.phones) and in MyApplication before it loads the
        // page with mob set.
        enterPhone("9123456789");

        assertTrue(await(() -> shadowOf(webView).getLastLoadedUrl() != null));
        assertEquals("9123456789", stub.phones.get("11"));
        assertEquals("9123456789", MyApplication.getInstance().getUserPhone());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("mob=9123456789"));

        // A second round on PayU: once the typed phone is taken, the form dialog closes and an
        // intent is started for the Custom Tab.
        signIn("11", "Asha Rao", "asha@example.com", "");
        Activity payu = open("payu", "7", "199").get();
        enterPhone("9123456780");
        assertTrue(await(() -> shadowOf(payu).getNextStartedActivity() != null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseIsSentKeptAndTheAnswerShown() throws Exception {
        Activity screen = open("phonepe", "7", "199").get();

        // Transaction is called directly with plan 3, so a kept purchase cannot have come from the
        // screen's own plan 7.
        new Transaction(screen).purchasedItem("3", "PAY-42", "PhonePe", "", "");

        assertTrue(await(screen::isFinishing));
        assertEquals(Map.of("user_id", "11", "plan_id", "3", "payment_id", "PAY-42", "payment_gateway", "PhonePe"),
                stub.purchases.get(0));
        assertEquals("Plan purchased", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingPayUAsksThenClosesAndDropsTheKeptPlan() throws Exception {
        Activity screen = open("payu", "7", "199").get();
        // While the browser is open, the PayU screen keeps its plan id in its own preferences, so
        // a recreated screen can still recover it (see
        // thePlanIdIsKeptWhenTheScreenIsRecreatedBeforeTheReturn).
        assertEquals("7", screen.getSharedPreferences("payu_payment_prefs", Context.MODE_PRIVATE)
                .getString("pending_plan_id", null));

        // Back only shows a confirmation dialog, whose positive button is button1. Confirming
        // finishes the screen and removes the kept plan id.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertNull(screen.getSharedPreferences("payu_payment_prefs", Context.MODE_PRIVATE)
                .getString("pending_plan_id", null));
    }
}
