package it.solmenia;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Connection to the store billing service. mService is null until the service is bound.
 */
public class InAppService implements ServiceConnection {
	public IInAppBillingService mService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	// true solo se il servizio riporta almeno un acquisto in-app per il pacchetto
	public boolean checkPurchased(String packageName, Context context) {
		if (mService == null) return false;
		try {
			Bundle acquisti = mService.getPurchases(3, packageName, "inapp", null);
			if (acquisti.getInt("RESPONSE_CODE") != 0) return false;
			ArrayList<String> lista = acquisti.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			return lista != null && lista.size() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
