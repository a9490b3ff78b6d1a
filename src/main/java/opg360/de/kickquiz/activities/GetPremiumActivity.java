/*
 * Presents the premium upgrade screen. It shows a swipeable slideshow of three images with
 * matching dot indicators, and a button that buys the premium item through the Google Play in-app
 * billing service. onCreate binds to the billing service, and the connection callbacks set or
 * clear mService. buyIntent needs that binding to query the item's price and start the purchase
 * flow. The purchase result arrives in onActivityResult, which stores the order id and calls
 * setPremium to post the order to the server in the background. The shared Order instance collects
 * price, currency and order id across these steps, and the error flag carries the server's answer
 * from the background thread to the UI thread.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.OnSwipeTouchListener;
import opg360.de.kickquiz.common.Common;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPremiumActivity extends Activity {

	/**
	 * Index into IMAGE_IDS of the image shown; swipes keep it in the range 0 to 2.
	 */
	public int currentimageindex = 0;
	RelativeLayout indicator1, indicator2, indicator3, getPremium;
	ImageView slidingimage;

	/**
	 * Three slides in display order; indicator1 to indicator3 match them by position.
	 */
	private int[] IMAGE_IDS = { R.drawable.premium_statistiken,
			R.drawable.premium_coins, R.drawable.premium_werbefrei };

	Context context;

	IInAppBillingService mService;
	ServiceConnection connection;

	/**
	 * Product id of the premium item; buyIntent queries it and starts a purchase only when a
	 * returned productId equals it.
	 */
	String inappid = "de.360opg.apps.kickquiz.premium";

	Dialog dialog;

	/**
	 * Collects purchase data for the server request: price and currency come from the SKU details,
	 * storeTransactionInfo from the Play order id.
	 */
	public class Order {
		public String storeTransactionInfo;
		public String currency;
		public String price;
	}

	Order order = new Order();

	/**
	 * Written by setPremium's background task from the server's IsError field and read in
	 * onPostExecute; it starts false and is not reset between calls.
	 */
	boolean error = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.get_premium_activity);

		context = GetPremiumActivity.this;

		// Connection to BillingService-Google Play
		connection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Set asynchronously once Play binds; until then buyIntent returns without doing
				// anything.
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};

		Intent service = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the bind intent to the Play Store package so that app's billing service is the
		// one bound.
		service.setPackage("com.android.vending");
		bindService(service, connection, Context.BIND_AUTO_CREATE);

		indicator1 = (RelativeLayout) findViewById(R.id.indicator1);
		indicator2 = (RelativeLayout) findViewById(R.id.indicator2);
		indicator3 = (RelativeLayout) findViewById(R.id.indicator3);
		getPremium = (RelativeLayout) findViewById(R.id.getPremium);

		getPremium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ElrarelAPI.track("buy.upgrade");
				buyIntent();
			}
		});

		AnimateandSlideShow();
	}

	public void buyIntent() {
		if (mService == null) return; // not bound to Play (yet)
		// Get a list of your items.

		ArrayList<String> skuList = new ArrayList<>();
		skuList.add(inappid);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			// Billing API version 3 query for one-time ("inapp") products; RESPONSE_CODE 0 means
			// success, and any other code ends the method without feedback to the user.
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
					"inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					int priceInMicros = object
							.getInt("price_amount_micros");

					// Converts micros to units, e.g. 2990000 / 1000000f = 2.99f, stored as "2.99".
					String price = String.valueOf(priceInMicros / 1000000f)
							.replace(",", ".");

					// Price and currency are written for every returned entry, before the SKU
					// check.
					order.price = price;

					order.currency = object.getString("price_currency_code");

					if (sku.equals(inappid)) {

						Bundle buyIntentBundle = mService.getBuyIntent(3,
								getPackageName(), sku, "inapp",
								"a2ih3n9nhj88");

						// The request code 1001 used below is what onActivityResult checks to
						// recognise this purchase.
						PendingIntent pendingIntent = buyIntentBundle
								.getParcelable("BUY_INTENT");
						if (pendingIntent != null) // none unless Play will take a payment
						startIntentSenderForResult(
								pendingIntent.getIntentSender(), 1001,
								new Intent(), Integer.valueOf(0),
								Integer.valueOf(0), Integer.valueOf(0));
					}
				}
			}
		} catch (RemoteException e) {
			// Failures of the billing call, JSON parsing or the intent launch are only logged; the
			// user sees no message.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}

	}

	private void AnimateandSlideShow() {

		// Called again on every swipe, so the image, animation and both listeners are rebuilt each
		// time for the current index.
		slidingimage = (ImageView) findViewById(R.id.imageView3_Left);
		slidingimage.setImageResource(IMAGE_IDS[currentimageindex]);

		Animation rotateimage = AnimationUtils.loadAnimation(this,
				R.anim.fade_in);

		rotateimage.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Identifies the shown slide by comparing drawable constant states, then turns
				// that slide's indicator green and the other two light grey.
				if (slidingimage
						.getDrawable()
						.getConstantState()
						.equals(getResources().getDrawable(
								R.drawable.premium_statistiken)
								.getConstantState())) {

					indicator1
							.setBackground(getResources()
									.getDrawable(
											R.drawable.rounded_corners_relativelayout_green,
											null));
					indicator2
							.setBackground(getResources()
									.getDrawable(
											R.drawable.rounded_corners_relativelayout_light_grey,
											null));
					indicator3.setBackground(getResources().getDrawable(
							R.drawable.rounded_corners_relativelayout_light_grey,
							null));
				}

				else if (slidingimage
						.getDrawable()
						.getConstantState()
						.equals(getResources().getDrawable(
								R.drawable.premium_coins).getConstantState())) {

					indicator1
							.setBackground(getResources()
									.getDrawable(
											R.drawable.rounded_corners_relativelayout_light_grey,
											null));
					indicator2
							.setBackground(getResources()
									.getDrawable(
											R.drawable.rounded_corners_relativelayout_green,
											null));
					indicator3.setBackground(getResources().getDrawable(
							R.drawable.rounded_corners_relativelayout_light_grey,
							null));

				}

				else if (slidingimage
						.getDrawable()
						.getConstantState()
						.equals(getResources().getDrawable(
								R.drawable.premium_werbefrei)
								.getConstantState())) {

					indicator1
							.setBackground(getResources()
									.getDrawable(
											R.drawable.rounded_corners_relativelayout_light_grey,
											null));
					indicator2
							.setBackground(getResources()
									.getDrawable(
											R.drawable.rounded_corners_relativelayout_light_grey,
											null));
					indicator3.setBackground(getResources().getDrawable(
							R.drawable.rounded_corners_relativelayout_green,
							null));

				}

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		slidingimage.startAnimation(rotateimage);

		// Set the TouchListener for swiping in the slidingImage
		slidingimage.setOnTouchListener(new OnSwipeTouchListener(context) {
			// Swiping right goes back one slide and wraps from 0 to 2; swiping left goes forward
			// and wraps from 2 to 0.
			public void onSwipeRight() {
				currentimageindex--;
				if (currentimageindex < 0) {
					currentimageindex = 2;
				}

				AnimateandSlideShow();

			}

			public void onSwipeLeft() {
				currentimageindex++;
				if (currentimageindex > 2) {
					currentimageindex = 0;
				}

				AnimateandSlideShow();

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 matches the request code used in buyIntent; canceled or failed purchases, and
		// results without data, are ignored.
		if (requestCode == 1001 && data != null) {

			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (resultCode == Activity.RESULT_OK) {

				try {
					JSONObject jo = new JSONObject(purchaseData);
					// The orderId from the Play purchase JSON becomes the transaction info sent to
					// the server.
					String storeTransactionInfo = jo.getString("orderId");

					order.storeTransactionInfo = storeTransactionInfo;

					setPremium();

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate so the service connection does not outlive the
		// activity.
		if (connection != null) {
			unbindService(connection);
		}
	}

	public void setPremium() {
		// onPreExecute and onPostExecute run on the UI thread around the network call in
		// doInBackground, so the progress dialog stays up for the whole request.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				dialog = new Dialog(context);

				dialog = ProgressDialog
						.show(context, null, "L\u00e4dt...", true);

			}

			@Override
			protected void onPostExecute(String event_like_status) {
				dialog.dismiss();
				// When the response was null or unparsable, error keeps its earlier value.
				if (error == false) {

					Toast.makeText(context, "success ! ! !", Toast.LENGTH_LONG)
							.show();

					// On success the activity is replaced by StatsActivity, and finish removes
					// this screen from the back stack.
					startActivity(new Intent(context, StatsActivity.class));
					finish();

				} else {
					Toast.makeText(context, "error ! ! !", Toast.LENGTH_LONG)
							.show();
				}

			}

			@Override
			protected String doInBackground(Void... args0) {

				// Form fields for the set-premium request; price and currency come from buyIntent,
				// and the transaction info comes from onActivityResult.
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("StoreType", "2"));
				params.add(new BasicNameValuePair("StoreTransactionInfo",
						order.storeTransactionInfo));
				params.add(new BasicNameValuePair("Currency", order.currency));
				params.add(new BasicNameValuePair("Price", order.price));
				params.add(new BasicNameValuePair("GamersForCharityDescription",
						"Premium-Paket"));
				params.add(new BasicNameValuePair(
						"IsGamersForCharityDemoMode", String.valueOf(false)));

				JSONParser jsonParser = new JSONParser();
				JSONObject json;

				// POSTs with Common.accessToken as the bearer token; a null result leaves error
				// untouched.
				json = jsonParser.makeHttpRequestWithBearer(
						Common.url_set_premium, "POST", params,
						Common.accessToken);

				if (json != null) {

					try {
						boolean isError = json.getBoolean("IsError");

						if (isError == true) {
							error = true;
						} else {
							error = false;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// The return value is unused; the outcome is passed through the error field.
				return null;
			}

		}.execute();

	}

}
