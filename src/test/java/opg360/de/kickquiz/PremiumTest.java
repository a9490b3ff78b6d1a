/*
 * Drives GetPremiumActivity under Robolectric through three purchase paths: the default billing
 * answer, a billing action that cannot be bound, and a binder defined in the test whose
 * getBuyIntent returns a purchase PendingIntent. Each test builds the activity with setup() and
 * clicks getPremium. It then checks the intent-sender request the shadow recorded, whether the
 * activity is finishing, and the premium flag of the Player returned by loggedIn. Request code
 * 1001 links the click to the result fed back with callOnActivityResult. swipe sends raw touch
 * events to the slide image so its drawable can be checked after each fling.
 */
package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;

import kickquizserver.Player;

import opg360.de.kickquiz.activities.GetPremiumActivity;
import opg360.de.kickquiz.activities.StatsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Buying premium: the slides, the billing stand-in's unpaid answer, and a payment only a test makes. */
public class PremiumTest extends AppTest {

    @Test
    public void premiumSlidesAndUnpaidPurchase() {
        Player player = loggedIn("Gratis");
        GetPremiumActivity activity = Robolectric.buildActivity(GetPremiumActivity.class).setup().get();
        ImageView slide = activity.findViewById(R.id.imageView3_Left);
        // getCreatedFromResId names the drawable resource the image was built from, which is how
        // each slide is identified here and below.
        assertEquals(R.drawable.premium_statistiken, shadowOf(slide.getDrawable()).getCreatedFromResId());
        // A swipe from x 250 to 50 must move from the statistics slide to the coins slide.
        swipe(slide, 250, 50);
        assertEquals(R.drawable.premium_coins, shadowOf(slide.getDrawable()).getCreatedFromResId());
        // From the coins slide, two swipes in the opposite direction must end on the werbefrei
        // slide.
        swipe(slide, 50, 250);
        swipe(slide, 50, 250);
        assertEquals(R.drawable.premium_werbefrei, shadowOf(slide.getDrawable()).getCreatedFromResId());

        // billing answers unpaid: nothing to pay opens, and a cancelled payment leaves all as it was
        click(activity.getWindow().getDecorView(), R.id.getPremium);
        // With the default billing answer the activity starts no purchase, so the shadow records
        // no intent-sender request.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        // The cancel result with null data must leave the screen open and the player without
        // premium.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertFalse(activity.isFinishing());
        assertFalse(player.premium);
    }

    @Test
    public void premiumWithoutBillingService() {
        // declareActionUnbindable makes binding to this action fail, so the activity has no
        // billing service at all; the click must still start nothing and keep the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        GetPremiumActivity activity = Robolectric.buildActivity(GetPremiumActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.getPremium);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidPurchaseMakesThePlayerPremium() {
        Player player = loggedIn("Premium");
        // a Play store that takes the payment: test code only
        Binder paying = new IInAppBillingService.Unpaid() {
            {
                // Attaching the binder as its own local interface under DESCRIPTOR makes
                // queryLocalInterface return this object, so the activity calls getBuyIntent
                // directly instead of through a parcel proxy.
                attachInterface(this, DESCRIPTOR);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle reply = new Bundle();
                // A reply with RESPONSE_CODE OK and a BUY_INTENT is what makes the activity start
                // the purchase; here the PendingIntent only needs to exist.
                reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                return reply;
            }
        };
        // Binding to this component name now hands out the paying binder instead of the default
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), paying);
        GetPremiumActivity activity = Robolectric.buildActivity(GetPremiumActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.getPremium);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The result carries INAPP_PURCHASE_DATA as JSON with the premium productId; on it the
        // activity must finish, mark the player premium and start StatsActivity.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"de.360opg.apps.kickquiz.premium\"}"));
        waitFor(activity::isFinishing);
        assertTrue(player.premium);
        assertEquals(StatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // A quick horizontal fling across the view.
    private static void swipe(View view, float fromX, float toX) {
        // The gesture takes 100 ms at a fixed y of 100: down at fromX, a move halfway (150 for a
        // 250 to 50 swipe) at 50 ms, and up at toX.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
