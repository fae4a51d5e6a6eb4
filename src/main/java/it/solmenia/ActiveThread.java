/*
 * Runs a background check that posts this device's Android ID to a remote endpoint, Base64-decodes
 * the response body and passes it through Crypter.decryptMsg. It then reports to the parent
 * activity's activityHandler whether the decrypted text begins with that same ID. The result goes
 * out as a Message with what 1023 and obj "OK" or "ERROR"; any exception on the way instead sends
 * what 1025 with "KO". All work happens in run(), so the thread must be started with start() to
 * keep the network call off the caller's thread.
 */
package it.solmenia;

import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

	public class ActiveThread extends Thread 
	{
		private RaceTimeActivity parentActivity;
		private String android_id;
		private Crypter cr;
		
		public ActiveThread(RaceTimeActivity act)
		{
			parentActivity=act;
		}      
	    public void run() 
	    {
	   	   try
	   	   {
	   		   	cr=new Crypter();
	   		   	String prot="https";
	   		    // Below API level 23 the request uses plain http; otherwise it uses https, and the
	   		    // rest of the request is identical.
	   		    if(Build.VERSION.SDK_INT<23)
	   		    	prot="http";
	     	    HttpClient httpclient = new DefaultHttpClient();
	     	    HttpPost httppost = new HttpPost(prot+"://www.racetimeapp.com/riders/sub/check_active.php");   
	   	        
	   	        android_id = Settings.Secure.getString(parentActivity.getBaseContext().getContentResolver(),
	   	                Settings.Secure.ANDROID_ID); 
	   	        
	   	        // Add your data 
	   	        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
	   	        nameValuePairs.add(new BasicNameValuePair("name", android_id));
	   	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	   	        // Execute HTTP Post Request
	   	        HttpResponse response = httpclient.execute(httppost);
	   	        String risposta = EntityUtils.toString(response.getEntity()); 
	     
	   	        byte[] utf8 = Base64.decode(risposta, Base64.DEFAULT);
	   	        String riccritt = cr.decryptMsg(utf8);
	   	        Message msgObj;
	   	        // The reply counts only if the decrypted string starts with this device's ID, so a
	   	        // reply meant for another ID gives "ERROR".
	   	        if(riccritt.startsWith(android_id))
	   			    msgObj = Message.obtain(parentActivity.activityHandler, 1023, 0, 0, "OK");
	   	        else
	   	        	msgObj = Message.obtain(parentActivity.activityHandler, 1023, 0, 0, "ERROR");
		        parentActivity.activityHandler.sendMessage(msgObj);    
	   	   }
	   	   catch (Exception e)
	   	   {
	   	    	// Network, decoding and decryption failures all end here, and the different
	   	    	// message code tells them apart from an ID mismatch.
	   	    	Message msgObj = Message.obtain(parentActivity.activityHandler, 1025, 0, 0, "KO");
		        parentActivity.activityHandler.sendMessage(msgObj);        		   
	   	   } 
	  }
}
