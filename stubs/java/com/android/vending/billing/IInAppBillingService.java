// Stand-in for Google Play's In-app Billing service v3 (billing, not rebuilt). It knows the app's
// products and their prices, but nobody pays: every purchase is answered "user cancelled", and no
// purchase is ever owned. Only a test may hand in a paying service, as a Binder that carries its
// own IInAppBillingService (the AIDL way: attachInterface), which asInterface then returns.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The stand-in's own answers: the products with their prices, and no purchase. */
    class Unpaid extends Stub {

        /** productId to price in micros of EUR. */
        static final Map<String, Long> PRODUCTS = new LinkedHashMap<>();

        static {
            PRODUCTS.put("de.360opg.apps.kickquiz.premium", 2990000L);
            PRODUCTS.put("de.360opg.apps.kickquiz.coins100", 990000L);
            PRODUCTS.put("de.360opg.apps.kickquiz.coins500", 3990000L);
            PRODUCTS.put("de.360opg.apps.kickquiz.coins1000", 6990000L);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (apiVersion < 3 || !"inapp".equals(type) || ids == null) {
                reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                return reply;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String id : ids) {
                Long micros = PRODUCTS.get(id);
                if (micros != null) {
                    details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + String.format(java.util.Locale.GERMANY, "%.2f €", micros / 1e6)
                            + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\"}");
                }
            }
            reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", PRODUCTS.containsKey(sku) ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    }
}
