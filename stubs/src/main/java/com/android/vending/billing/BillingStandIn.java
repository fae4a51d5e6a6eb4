// Stand-in for the Play billing service: it answers unpaid (no purchases).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		return b;
	}
}
