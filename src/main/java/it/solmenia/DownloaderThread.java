package it.solmenia;

import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** The thread that does the downloading for AndroidFileDownloader. */
public class DownloaderThread extends Thread {

	/** The activity that creates and uses this thread. */
	private AndroidFileDownloader parentActivity;
	private String filedir;
	private String downloadUrl = "";

	private static final int DOWNLOAD_BUFFER_SIZE = 4096;


	/**
	 * A null URI keeps the empty URL. new URL("") then throws, and the error is reported with code
	 * "1".
	 */
	public DownloaderThread(AndroidFileDownloader parentActivity, String URI, String dirFile) {
		
		if (URI != null) 
        		downloadUrl = URI;

		this.parentActivity = parentActivity;
		this.filedir=dirFile;
	}


	@Override
	public void run() {
		// A download whose file name is exactly this value gets its own completion code, MESSAGE_DOWNLOAD_COMPLETE_AREE.
		String FILENAME = "aree";	
		
		// First, send a message to let the parent Activity know
        // what's going on.
        Message dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_CONNECTING_STARTED, 0, 0, 
                                              downloadUrl);
        parentActivity.activityHandler.sendMessage(dbgMsg);

        try {
        	// Open a URL connection and get the HTTP response headers...
        	URL url = new URL(downloadUrl);
        	URLConnection conn = url.openConnection();
        	conn.setUseCaches(false);
        	int contentLength = conn.getContentLength();
            // The file name is the text after the last '/', with "file.bin" used when the URL ends
            // in '/'.
            int filenameStart = url.toString().lastIndexOf('/');
            String shortFilename = "file.bin";
            if (filenameStart >= 0) {
                shortFilename = url.toString().substring(filenameStart + 1);
            }
            
            if(shortFilename.equals(""))
            	shortFilename="file.bin";
            
            int extStart = url.toString().lastIndexOf('.');
            String extname = "";
            if (extStart >= 0) {
            	extname=url.toString().substring(extStart + 1);
            }
            if(extname.length()>3){
            	extname="";
            }
            
            // ...and start downloading the file.
            // This message tells the GUI we're starting to download the 
            // file, together with its size in KB.
            dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_STARTED,
                    contentLength/1024, 0, shortFilename);

            parentActivity.activityHandler.sendMessage(dbgMsg);

            BufferedInputStream is =new BufferedInputStream(conn.getInputStream());
            
            File file = new File(filedir+"/"+shortFilename);
            FileOutputStream fout = new FileOutputStream(file);
            BufferedOutputStream buf=new BufferedOutputStream(fout, DOWNLOAD_BUFFER_SIZE);
        	
            // Here's where we actually download the file
            byte[] inBuffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int downloaded = 0, bytesThisRound = 0;
            // The interrupt is checked before each read, and read returns -1 at end of stream.
            while (!isInterrupted() && (bytesThisRound = is.read(inBuffer, 0, inBuffer.length)) >= 0) {
            		// First, write out the part we just downloaded
            		buf.write(inBuffer, 0, bytesThisRound);
            		
            		// Let the Activity know how many KB have been downloaded
            		downloaded += bytesThisRound;		
            		dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_UPDATE_PROGRESS_BAR,
                            downloaded/1024, 0);

            		parentActivity.activityHandler.sendMessage(dbgMsg);
            	}

            // Streams are closed before the file is deleted or reported. isInterrupted does not
            // clear the flag, so the check below sees the same state as the loop did.
            buf.close();
            fout.close();
            is.close();

            // Finally, there are 3 ways we can have left the above loop: The download is complete, the download
            // was canceled, or an exception occurred during download.
            // If cancelled, delete the (partial) file
            if (isInterrupted()) {
            	file.delete();
            }
            
        	else if (shortFilename.equals(FILENAME)) {
        		dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_COMPLETE_AREE);
        		parentActivity.activityHandler.sendMessage(dbgMsg);
        	}
        	
        	else if (extname.equals("dat")) {
                dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_COMPLETE_DAT);
                parentActivity.activityHandler.sendMessage(dbgMsg);
            }
        	
        	else if (extname.equals("jpg")) {
        		dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_COMPLETE_JPG);
        		parentActivity.activityHandler.sendMessage(dbgMsg);
        	}
        	
        	else{
        			// Otherwise the download finished successfully
        		dbgMsg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_COMPLETE);
        		parentActivity.activityHandler.sendMessage(dbgMsg);
        	}
        		
        }
        catch (MalformedURLException e) {
            // MESSAGE_ENCOUNTERED_ERROR carries a text code: "1" for a bad URL, "2" plus the URL when the
            // target is missing, "3" for anything else.
            Message dbgMsg2 = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_ENCOUNTERED_ERROR, 
                                                0, 0, "1"); //code for trapping occurred
            parentActivity.activityHandler.sendMessage(dbgMsg2);
        }
        catch (FileNotFoundException e) {
           Message dbgMsg2 = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_ENCOUNTERED_ERROR, 
                                                0, 0, "2"+" "+downloadUrl); //code for trapping occurred
            parentActivity.activityHandler.sendMessage(dbgMsg2);
        }
    	catch (Exception e) {
        Message dbgMsg2 = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_ENCOUNTERED_ERROR, 
                0, 0, "3"); //code for untrapped error
        parentActivity.activityHandler.sendMessage(dbgMsg2);
    	}

    }
}
