/*
 * Handles the outcome of a license check. When the check allows it, a DownloaderThread starts
 * fetching the tracks for area id into dir/piste, and the activity is marked as downloading that
 * area. A denial shows dialog 0, and an error shows its code. All three callbacks do nothing once
 * the activity is finishing.
 */
package it.solmenia;

import com.google.android.vending.licensing.LicenseCheckerCallback;

	public class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		
		
		Thread downloaderThread;
		String dir;
		AndroidFileDownloader downloadActivity;
		int id;
		
		public MyLicenseCheckerCallback(Thread downloaderThread, String dir, AndroidFileDownloader downloadActivity, int id) {
			super();
			this.downloaderThread = downloaderThread;
			this.dir = dir;
			this.downloadActivity=downloadActivity;
			this.id=id;
		}

		// permette download piste separate
		@Override
		public void allow(int reason) {
			
			if (downloadActivity.isFinishing()) {
				return;
			}
			// The thread passed to the constructor is replaced here by a new download thread.
			downloaderThread = new DownloaderThread(downloadActivity, "https://www.circuitlog.example/app/"+id+"/num", dir+"/piste");
			downloaderThread.start();
			downloadActivity.idArea=id;
			downloadActivity.downloading=true;
		}

		@Override
		public void dontAllow(int reason) {

			if (downloadActivity.isFinishing()) {
				return;
			}
			downloadActivity.showDialog(0);
		}

		@Override
		public void applicationError(int errorCode) {
			if (downloadActivity.isFinishing()) {
				return;
			}
			// Show the error code
		   downloadActivity.displayMessage("Error: " + errorCode);
		}

	}
