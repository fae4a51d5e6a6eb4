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
 * This mirrors ProThread but posts to checkstrade.php and reports to a Strada activity. It uses
 * the same what codes: 1000, 1001 and 1011.
 */
public class ProThreadStrade extends Thread {
	
	private Strada parentActivity;
	private String parametri;
	
	public ProThreadStrade(Strada parentActivity, String parametri) {
		this.parentActivity=parentActivity;
		this.parametri=parametri;
	}
	
	@Override public void run() {
	    String http = "https";
	    HttpClient mHttpClient = new DefaultHttpClient();
		// parametri is appended raw and must already form the query string.
		HttpPost mHttpPost = new HttpPost(http+"://www.circuitlog.example/riders/checkstrade.php"+parametri);
		HttpResponse mHttpResponse;
		String selection="";
		try {
			mHttpResponse = mHttpClient.execute(mHttpPost);
			selection=EntityUtils.toString(mHttpResponse.getEntity());
			// Only an exact "KO" or "ERROR" is special. Any other reply is parsed as
			// "id,,message", so "7,,Ok" gives arg1=7 and obj "Ok". An id that is not a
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
