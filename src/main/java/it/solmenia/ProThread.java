package it.solmenia;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This thread reports the checkrun.php reply to activityHandler. what=1000 carries an id in arg1
 * and a message, 1001 means the reply "KO", and 1011 means an error.
 */
public class ProThread extends Thread {
	
	private LetturaTempi parentActivity;
	private String parametri;
	
	public ProThread(LetturaTempi parentActivity, String parametri) {
		this.parentActivity=parentActivity;
		this.parametri=parametri;
	}
	
	@Override public void run() {
	    String http = "https";
	    HttpClient mHttpClient = new DefaultHttpClient();
		// parametri is appended to the URL as is, so it must already be a query string.
		HttpPost mHttpPost = new HttpPost(http+"://www.circuitlog.example/riders/checkrun.php"+parametri);
		HttpResponse mHttpResponse;
		String selection="";
		try {
			mHttpResponse = mHttpClient.execute(mHttpPost);
			selection=EntityUtils.toString(mHttpResponse.getEntity());
			// Replies are matched exactly. Anything other than "KO" or "ERROR" is read as
			// "id,,message", so "42,,Saved" gives arg1=42 and obj "Saved". An id that is not a
			// number is reported as an error (1011).
			if(selection.equals("KO"))
			{
				Message msg = Message.obtain(parentActivity.activityHandler,1001, 0, 0, "KO");//1001 indica un proKO
				parentActivity.activityHandler.sendMessage(msg);
			}
			else if(selection.equals("ERROR"))
			{
				Message msg = Message.obtain(parentActivity.activityHandler,1011, 0, 0, "KO");//1011 indica un proError
				parentActivity.activityHandler.sendMessage(msg);
			}
			else {
				String[] result=selection.split(",,"); //splitta il risultato in id da inserire in arg1 e messaggio da inserire in obj
				try {
					Message msg = Message.obtain(parentActivity.activityHandler,1000, Integer.parseInt(result[0]), 0, result[1]);//1000 indica un proOK e il messaggio
					parentActivity.activityHandler.sendMessage(msg);
				}
				catch(ArrayIndexOutOfBoundsException e)	{
					Message msg = Message.obtain(parentActivity.activityHandler,1000, Integer.parseInt(result[0]), 0, "");//1000 indica un proOK senza messaggio
					parentActivity.activityHandler.sendMessage(msg);
				}

			}
		} catch (ClientProtocolException e) {
			Message msg = Message.obtain(parentActivity.activityHandler,1011, 0, 0, "KO");//1011 indica un proError
			parentActivity.activityHandler.sendMessage(msg);
		} catch (IOException | NumberFormatException e) {
			Message msg = Message.obtain(parentActivity.activityHandler,1011, 0, 0, "KO");//1011 indica un proError
			parentActivity.activityHandler.sendMessage(msg);
		}
		mHttpClient.getConnectionManager().shutdown();
		
	}

}
