/*
 * A background thread waits until the activity's mService is set and finish_resume is true,
 * polling every 100 ms. It gives up after about 7 seconds (70 polls). It then posts message 1028
 * to the activity handler. It posts 1028 after a timeout too, so the receiver cannot assume either
 * condition holds. Any exception posts 1025 with its message.
 */
package it.solmenia;

import android.os.Message;

public class CheckPurchasedThread extends Thread{
	private RaceTimeActivity parentActivity;
	private InAppService inapp;
	public CheckPurchasedThread(RaceTimeActivity parentActivity,InAppService inapp){
		this.parentActivity=parentActivity;
		this.inapp=inapp;
	}
	public void run(){
		try{
			int i=0;
			while(inapp.mService==null||!parentActivity.finish_resume){
				i++;
				if(i>70)break;
				sleep(100);
			}
			Message msg;
			msg=Message.obtain(parentActivity.activityHandler,1028, 0,0,"");
			parentActivity.activityHandler.sendMessage(msg);
		}
		catch(Exception e){
			Message msg=Message.obtain(parentActivity.activityHandler,1025, 0,0,e.getMessage());
			parentActivity.activityHandler.sendMessage(msg);
		}
	}
}
