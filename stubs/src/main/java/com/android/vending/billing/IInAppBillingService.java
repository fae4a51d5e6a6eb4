// Stand-in for the Play in-app billing service interface (a device service, not served).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj instanceof IInAppBillingService)
				return (IInAppBillingService) obj;
			return null;
		}
	}
}
