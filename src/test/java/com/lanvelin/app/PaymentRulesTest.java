package com.lanvelin.app;

import static com.lanvelin.stub.PaymentStart.await;
import static com.lanvelin.stub.PaymentStart.browse;
import static com.lanvelin.stub.PaymentStart.deliver;
import static com.lanvelin.stub.PaymentStart.enterPhone;
import static com.lanvelin.stub.PaymentStart.open;
import static com.lanvelin.stub.PaymentStart.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelin.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The rules and error paths the payment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    private StubServer stub;

    @Before
    public void signInUser() throws Exception {
        stub = StubServer.start();
        stub.purchases.clear();
        // Phones are cleared too, so that phoneFormsRefuseEmptyAndInvalidNumbers can prove no
        // number was stored.
        stub.phones.clear();
        signIn("11", "Asha Rao", "asha@example.com", "9876543210");
    }

    /** Opens the screen, hands its WebView client the page url, and tells the payment id recorded, or null. */
    private String webViewReturn(String gateway, String url, String pageText) throws Exception {
        ActivityController<? extends Activity> screen = open(gateway, "7", "199");
        WebView webView = screen.get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first finished page is the return under test. Its page text, when given, answers the
        // script the screen evaluated, passed as a JSON string literal.
        client.onPageFinished(webView, url);
        if (pageText != null) {
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(pageText));
        }
        // A failed return follows every case, so a screen that records a second time on a later
        // page breaks recorded's check for exactly one purchase.
        client.onPageFinished(webView, stub.url() + "easebuzz/easy_success?status=failed");
        return recorded(screen.get());
    }

    /** Opens the Custom Tab screen, delivers the deep link twice, and tells the payment id recorded, or null. */
    private String deepLinkReturn(String gateway, String link) throws Exception {
        ActivityController<? extends Activity> screen = open(gateway, "7", "199");
        // The same link arrives twice, first resolved by deliver and then as a plain new intent,
        // and only one purchase may result.
        deliver(link, screen);
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return recorded(screen.get());
    }

    private String recorded(Activity screen) throws Exception {
        // Every return, good or bad, must finish the screen; the three texts checked next are the
        // failure toasts of the different screens.
        assertTrue(await(screen::isFinishing));
        boolean failed = ShadowToast.showedToast("Payment Failed") || ShadowToast.showedToast("Payment Failed!")
                || ShadowToast.showedToast("Payment Canceled or Failed");
        // Resetting the toasts stops the next case in the same test from seeing this case's
        // failure toast.
        ShadowToast.reset();
        // Without a failure toast, this waits up to five seconds for a purchase; on a timeout the
        // case counts as not recorded.
        if (failed || !await(() -> !stub.purchases.isEmpty())) {
            assertTrue(stub.purchases.isEmpty());
            return null;
        }
        assertEquals(1, stub.purchases.size());
        assertEquals("7", stub.purchases.get(0).get("plan_id"));
        // Removing the purchase leaves the list empty for the next case.
        return stub.purchases.remove(0).get("payment_id");
    }

    @Test
    public void easebuzzReadsTheStatusThePathAndThePageJsonOnce() throws Exception {
        // Without payNextPayment the browsed Easebuzz payment is unpaid, so nothing is recorded.
        // The next case reads the id from the path after success, and the last reads it from the
        // page's JSON body.
        assertNull(recorded(browse(open("easebuzz", "7", "199"), new ArrayList<>()).get()));
        assertEquals("EB-1", webViewReturn("easebuzz", stub.url() + "pay/success/EB-1", null));
        assertEquals("EB-2", webViewReturn("easebuzz", stub.url() + "easebuzz/easy_success",
                "{\"status\":\"success\",\"payment_id\":\"EB-2\"}"));
    }

    @Test
    public void phonePeTakesAFailedStatusOnTheSuccessUrlAndFailurePathsAsFailure() throws Exception {
        // For PhonePe, a failed status on the success URL and a cancelled path both count as
        // failure, while txn_id and order_id both carry the id.
        assertNull(webViewReturn("phonepe", stub.url() + "phonepe/return?status=failed", null));
        assertNull(webViewReturn("phonepe", stub.url() + "pay/user-cancelled", null));
        assertEquals("PP-1", webViewReturn("phonepe", stub.url() + "phonepe/return?txn_id=PP-1", null));
        assertEquals("PP-2", webViewReturn("phonepe", stub.url() + "pay/success?order_id=PP-2", null));
    }

    @Test
    public void payuReadsPathAndQueryOnceAndAnUnclearResultFails() throws Exception {
        // For PayU, a 200 path segment followed by the id succeeds, and so do status and
        // payment_id in the query. A 500, or an unclear pending path, fails.
        assertEquals("PU-1", deepLinkReturn("payu", "fugiapp://payment-result-payu/200/PU-1"));
        assertEquals("PU-2", deepLinkReturn("payu", "fugiapp://payment-result-payu?status=success&payment_id=PU-2"));
        assertNull(deepLinkReturn("payu", "fugiapp://payment-result-payu/500"));
        assertNull(deepLinkReturn("payu", "fugiapp://payment-result-payu/pending"));
    }

    @Test
    public void paytmReadsStatusNamesPathSegmentsAndOrderIdNames() throws Exception {
        // Paytm accepts TXN_SUCCESS, completed or success as the status, and txn_id, order_id or
        // orderId as the id. PENDING and cancelled fail.
        assertEquals("PT-1", deepLinkReturn("paytm", "fugiapp://payment-result-paytm?status=TXN_SUCCESS&txn_id=PT-1"));
        assertEquals("PT-2", deepLinkReturn("paytm", "fugiapp://payment-result-paytm/completed/PT-2"));
        assertEquals("PT-3", deepLinkReturn("paytm", "fugiapp://payment-result-paytm/success?order_id=PT-3"));
        assertNull(deepLinkReturn("paytm", "fugiapp://payment-result-paytm?status=PENDING"));
        assertNull(deepLinkReturn("paytm", "fugiapp://payment-result-paytm/cancelled"));
    }

    @Test
    public void thePlanIdIsKeptWhenTheScreenIsRecreatedBeforeTheReturn() throws Exception {
        for (String link : new String[] {"fugiapp://payment-result-payu/success/PU-9",
                "fugiapp://payment-result-paytm?status=success&orderId=PT-9"}) {
            ActivityController<? extends Activity> screen = open(link.contains("payu") ? "payu" : "paytm", "7", "199");
            // Destroying the screen before the link arrives makes deliver build a new instance,
            // which must still know plan 7; recorded checks plan_id.
            screen.pause().stop().destroy();
            // The last four characters of each link are its payment id, PU-9 or PT-9.
            assertEquals(link.substring(link.length() - 4), recorded(deliver(link, screen).get()));
        }
    }

    @Test
    public void paytmDerivesItsSuccessPageAndSendsAValidIndianMobile() throws Exception {
        // Each pair holds the raw userPhone extra and the mob expected from it. "+91 98765-43210"
        // loses its prefix, spaces and dash to become 9876543210. The invalid "12345" must still
        // yield a ten-digit number starting with 6 to 9, whose value is not checked.
        String[][] phones = {{"+91 98765-43210", "9876543210"}, {"12345", null}};
        for (String[] phone : phones) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaytmupiWebview.class)
                    .putExtra("planId", "7").putExtra("planPrice", "199")
                    .putExtra("redirectUrl", "https://pay.example/upi/start.php?back=/plans").putExtra("userPhone", phone[0]);
            Activity screen = Robolectric.buildActivity(PaytmupiWebview.class, intent).setup().get();
            Uri opened = shadowOf(screen).getNextStartedActivity().getData();

            // No successUrl extra is given, so return_url is derived: the folder of redirectUrl
            // plus payment-success.php, without its query. The opened URL still carries
            // redirectUrl's back parameter.
            assertEquals("https://pay.example/upi/payment-success.php", opened.getQueryParameter("return_url"));
            assertEquals("/plans", opened.getQueryParameter("back"));
            String mob = opened.getQueryParameter("mob");
            assertTrue(mob, mob.matches("[6-9][0-9]{9}"));
            if (phone[1] != null) assertEquals(phone[1], mob);
        }
    }

    @Test
    public void phoneFormsRefuseEmptyAndInvalidNumbers() throws Exception {
        signIn("11", "Asha Rao", "asha@example.com", "");
        String[][] messages = {{"payu", "please enter phone number.", "please enter valid phone number."},
                {"phonepe", "Please enter phone number.", "Invalid phone number."}};
        for (String[] screen : messages) {
            open(screen[0], "7", "199");
            enterPhone("");
            assertEquals(screen[1], ShadowToast.getTextOfLatestToast());
            assertTrue(enterPhone("call me").isShowing());
            assertEquals(screen[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(stub.phones.isEmpty());
    }

    @Test
    public void aRefusalFromTheBackendIsShownAndTheScreenStays() throws Exception {
        // An empty user id makes the backend refuse the phone update. Its message is shown, no
        // phone is stored locally, and no Custom Tab is started.
        signIn("", "Asha Rao", "asha@example.com", "");
        Activity payu = open("payu", "7", "199").get();
        enterPhone("9123456789");
        assertTrue(await(() -> "user_id and phone are required".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", MyApplication.getInstance().getUserPhone());
        assertNull(shadowOf(payu).getNextStartedActivity());

        signIn("11", "Asha Rao", "asha@example.com", "9876543210");
        stub.payNextPayment();
        // With a null planId the payment still goes through, but the backend refuses the purchase
        // with its message; the screen stays open and nothing is kept.
        Activity phonePe = browse(open("phonepe", null, "199"), new ArrayList<>()).get();
        assertTrue(await(() -> "plan_id and payment_id are required".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(phonePe.isFinishing());
        assertTrue(stub.purchases.isEmpty());
    }

    @Test
    public void phonePeBackGoesBackInTheWebViewBeforeAskingAndEasebuzzUpCloses() throws Exception {
        PhonePeWebview phonePe = (PhonePeWebview) open("phonepe", "7", "199").get();
        WebView webView = phonePe.findViewById(R.id.webView);
        // With WebView history, back goes back one page. Without history, up asks first and
        // button1 confirms the close. Easebuzz's up closes at once and returns true.
        shadowOf(webView).setCanGoBack(true);
        phonePe.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        phonePe.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phonePe.isFinishing());

        Activity easebuzz = open("easebuzz", "7", "199").get();
        assertTrue(((EasybuzzWebview) easebuzz).onSupportNavigateUp());
        assertTrue(easebuzz.isFinishing());
    }
}
