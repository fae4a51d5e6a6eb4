package it.solmenia;

import android.provider.Settings;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class ClickDownload implements View.OnClickListener {
	private static final byte[] SALT = new byte[] {};
	private static final String BASE64_PUBLIC_KEY = "";
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	Thread downloaderThread;
	String dir;
	AndroidFileDownloader downloader;

	public ClickDownload(Thread downloaderThread, String dir, AndroidFileDownloader downloader) {
		this.downloaderThread=downloaderThread;
		this.dir=dir;
		this.downloader=downloader;
	}

	@Override
	public void onClick(View view) {
		if(!downloader.downloading){
			downloader.downloading=true;
			downloader.startWaiting();
			String deviceId = Settings.Secure.getString(downloader.getContentResolver(),Settings.Secure.ANDROID_ID);
			mLicenseCheckerCallback=new MyLicenseCheckerCallback(downloaderThread,dir,downloader,view.getId());
			// A new checker and callback are built on each accepted click.
			mChecker=new LicenseChecker(
					downloader, 
					new ServerManagedPolicy(downloader,new AESObfuscator(SALT , downloader.getPackageName(), deviceId)),
					BASE64_PUBLIC_KEY);
			doCheck();
			// checkAccess returns before the license result arrives, so stopWaiting runs as soon
			// as the check has started.
			downloader.stopWaiting();
		}
	}
	
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
}
