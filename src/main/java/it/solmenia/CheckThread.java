/*
 * A background thread posts the device's ANDROID_ID as form field "name" to a remote check script.
 * It Base64-decodes the reply, decrypts it with Crypter and splits it on "_". It then sends
 * message 1022 with int[]{status, number}. status is 4 when the first part starts with the ID and
 * 0 otherwise, and number is the second part parsed as an int. Any failure sends 1025 instead:
 * network, decoding, decryption, a missing second part or a non-numeric value.
 */
package it.solmenia;

import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CheckThread extends Thread{
   	private Crypter cr;
   	private RaceTimeActivity parentActivity;
   	private String android_id;
   	
   	public CheckThread(RaceTimeActivity parentActivity){
		this.parentActivity=parentActivity;
   	}
	public void run(){
		try{
			cr=new Crypter();
			String s;
			// HTTP is used below API 23 and HTTPS from API 23 on.
			if(Build.VERSION.SDK_INT<23)s="http";
			else s="https";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(s+"://www.lapservice.example/riders/sub/check_time.php");
			android_id = Settings.Secure.getString(parentActivity.getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("name", android_id));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			String str= EntityUtils.toString(entity);
			str=cr.decryptMsg(Base64.decode(str,0));
			// For example, a decrypted reply "ID_45", where ID is the device's ANDROID_ID, yields
			// {4, 45}.
			String q[]=str.split("_");
			int[] param={0,0};
			// The number is parsed before the ID comparison, so a malformed number fails the whole
			// check even when the ID matches.
			param[1]=Integer.parseInt(q[1]);
			if(q[0].startsWith(android_id)){
				param[0]=4;
			}
			else{
				param[0]=0;
			}
			Message msg;
			msg=Message.obtain(parentActivity.activityHandler, 1022,0,0,param);
			parentActivity.activityHandler.sendMessage(msg);
		}
		catch(Exception e){
			Message msg=Message.obtain(parentActivity.activityHandler,1025, 0,0,"");
			parentActivity.activityHandler.sendMessage(msg);
		}
	}
}
