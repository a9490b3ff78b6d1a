/*
 * Binds to the Play billing service in onCreate and, once it is connected, asks for the prices of
 * the three coin products and lists them. A tap on a row goes through buyIntent, which records
 * price, currency and coins in order and launches Play's purchase screen with request code 1001.
 * onActivityResult completes order from the returned purchase data and calls addCoins. Its
 * AsyncTask reports the purchase to the server and consumes it on Play only when the server
 * accepts it. The message text shows errors, an aborted purchase or the new balance, and the
 * service is unbound in onDestroy.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys coins through Google Play (in-app billing v3, as GetPremiumActivity buys premium) and adds
 * the bought coins to the player's account. Nothing is added unless Play reports a paid purchase.
 */
public class GetCoinsActivity extends Activity {

	Context context;

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; getPackages,
	 * buyIntent and addCoins all expect it to be set.
	 */
	IInAppBillingService mService;
	ServiceConnection connection;

	/** The coin packages on sale and the coins each one brings. */
	String[] inappids = { "de.360opg.apps.kickquiz.coins100",
			"de.360opg.apps.kickquiz.coins500",
			"de.360opg.apps.kickquiz.coins1000" };
	/**
	 * Parallel to inappids by index: inappids[1] is worth inappcoins[1] = 500 coins.
	 */
	int[] inappcoins = { 100, 500, 1000 };

	Dialog dialog;
	ListView listCoins;
	TextView message;

	/** The packages Play offers: one row each, with product id and price. */
	ArrayList<String> rows = new ArrayList<>();
	/**
	 * Filled side by side with rows, so list position n in the ListView matches the JSON details
	 * at index n.
	 */
	ArrayList<JSONObject> details = new ArrayList<>();

	/**
	 * Filled in two stages: buyIntent sets coins, price and currency from the product details,
	 * then onActivityResult sets the transaction id and purchase token and sets coins again from
	 * the purchase; addCoins sends it all.
	 */
	public class Order {
		public String storeTransactionInfo;
		public String purchaseToken;
		public String currency;
		public String price;
		public int coins;
	}

	Order order = new Order();

	boolean error = false;
	String errorMessage = "";
	/**
	 * The balance the server returns after crediting, shown in the success message.
	 */
	int coinsNow = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.get_coins_activity);

		context = GetCoinsActivity.this;

		listCoins = (ListView) findViewById(R.id.listCoins);
		message = (TextView) findViewById(R.id.message);

		listCoins.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ElrarelAPI.track("buy.coins");
				// Relies on rows and details keeping the same order, which getPackages ensures by
				// adding to both in one step.
				buyIntent(details.get(position));
			}
		});

		// Connection to BillingService-Google Play
		connection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Packages are requested only once the service is bound, since getPackages calls
				// into mService.
				getPackages();
			}
		};

		Intent service = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		service.setPackage("com.android.vending");
		bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asks Play for the coin packages with their prices and lists them.
	 */
	public void getPackages() {
		ArrayList<String> skuList = new ArrayList<>();
		for (String id : inappids) {
			skuList.add(id);
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		rows.clear();
		details.clear();
		try {
			// Billing API version 3 for one-time "inapp" products; only products returned in
			// DETAILS_LIST get a row, so a product Play does not know simply does not appear.
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
					"inapp", querySkus);
			// A non-zero response code leaves the list empty and leads to the message below.
			if (skuDetails.getInt("RESPONSE_CODE") == 0) {
				for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
					JSONObject object = new JSONObject(thisResponse);
					// The row shows the local coin count for the product and Play's formatted
					// price; for the coins500 product, coinsOf yields 500.
					rows.add(String.format("%d Coins für %s", coinsOf(object.getString("productId")), object.getString("price")));
					details.add(object);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (rows.isEmpty()) {
			message.setText("Die Coin-Pakete können gerade nicht geladen werden.");
		}
		// The adapter is set even when the list is empty, so a later call after a reconnect
		// replaces the earlier rows.
		listCoins.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * Maps a product id to its coin count by the index the id has in inappids; an unknown id gives
	 * 0.
	 */
	int coinsOf(String sku) {
		for (int i = 0; i < inappids.length; i++) {
			if (inappids[i].equals(sku)) {
				return inappcoins[i];
			}
		}
		return 0;
	}

	public void buyIntent(JSONObject skuDetails) {
		try {
			String sku = skuDetails.getString("productId");

			order.coins = coinsOf(sku);
			// Play gives the price in micro-units: 990000 micros divided by 1000000 gives 0.99,
			// which is sent as "0.99".
			order.price = String.valueOf(skuDetails.getLong("price_amount_micros") / 1000000f)
					.replace(",", ".");
			order.currency = skuDetails.getString("price_currency_code");

			Bundle buyIntentBundle = mService.getBuyIntent(3,
					getPackageName(), sku, "inapp",
					"a2ih3n9nhj88");

			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// Play's screen is started only when the call succeeded and supplied an intent; the
			// result comes back to onActivityResult under 1001.
			if (buyIntentBundle.getInt("RESPONSE_CODE") == 0 && pendingIntent != null) {
				message.setText("");
				startIntentSenderForResult(
						pendingIntent.getIntentSender(), 1001,
						new Intent(), Integer.valueOf(0),
						Integer.valueOf(0), Integer.valueOf(0));
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}

		// Every exception or refused buy intent ends here, so the player is told that nothing was
		// credited.
		notBought();
	}

	void notBought() {
		message.setText("Der Kauf wurde nicht abgeschlossen. Es wurden keine Coins gutgeschrieben.");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {

			// A cancelled flow, a missing Intent or absent purchase data all end in notBought
			// below.
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("INAPP_PURCHASE_DATA") != null) {

				try {
					JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
					order.storeTransactionInfo = jo.getString("orderId");
					order.purchaseToken = jo.getString("purchaseToken");
					// The coin count is taken again from the purchased product id, not from the
					// row that was tapped.
					order.coins = coinsOf(jo.getString("productId"));

					addCoins();
					return;

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Also reached when the purchase data cannot be parsed.
			notBought();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// connection is set in onCreate, so the binding made there is released here.
		if (connection != null) {
			unbindService(connection);
		}
	}

	/**
	 * Adds the bought coins to the account, then consumes the purchase so that the package can be
	 * bought again.
	 */
	public void addCoins() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				dialog = ProgressDialog
						.show(context, null, "L\u00e4dt...", true);

			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				if (error == false) {
					message.setText(String.format("%d Coins wurden gutgeschrieben. Du hast jetzt %d Coins.", order.coins, coinsNow));
				} else {
					message.setText(errorMessage);
				}
			}

			@Override
			protected String doInBackground(Void... args0) {

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("NumberOfCoins", String.valueOf(order.coins)));
				// Currency and price come from buyIntent and the transaction id from
				// onActivityResult, so both steps must have run before this request.
				params.add(new BasicNameValuePair("StoreType", "2"));
				params.add(new BasicNameValuePair("StoreTransactionInfo",
						order.storeTransactionInfo));
				params.add(new BasicNameValuePair("Currency", order.currency));
				params.add(new BasicNameValuePair("Price", order.price));

				JSONParser jsonParser = new JSONParser();
				JSONObject json = jsonParser.makeHttpRequestWithBearer(
						Common.url_add_coins, "POST", params,
						Common.accessToken);

				// Set after the request returns; only a readable response with "IsError" false
				// clears it.
				error = true;
				errorMessage = "Die Coins konnten nicht gutgeschrieben werden. Bitte versuche es später noch einmal.";
				if (json != null) {
					try {
						if (json.getBoolean("IsError")) {
							errorMessage = json.getString("ErrorMessage");
						} else {
							coinsNow = json.getInt("Coins");
							error = false;
							// The purchase is consumed only after the server has credited the
							// coins; when crediting fails, it stays unconsumed on Play.
							mService.consumePurchase(3, getPackageName(), order.purchaseToken);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				return null;
			}

		}.execute();

	}

}
