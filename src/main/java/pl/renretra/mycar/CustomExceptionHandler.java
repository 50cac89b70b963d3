/*
 * Handles uncaught exceptions by turning the stack trace into text. When localPath is set it
 * appends the trace to a log in the app files folder, and when url is set it posts the trace under
 * a timestamped name. It then passes the exception to the handler that was the default at
 * construction. Each write rebuilds the log and leaves at most five entries, each starting with an
 * @ line.
 */
package pl.renretra.mycar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private String localPath;
	private String url;
	/**
	 * Captured in the constructor, so whichever handler was current then receives every exception
	 * after it has been logged here.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Context Ctx;
	public static final String LOGFileName = "MyCarLOG.txt";
    
	public CustomExceptionHandler(String localPath, String url, Context ctx) {
        this.localPath = localPath;
        this.url = url;
        this.Ctx = ctx;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
 
    public void uncaughtException(Thread t, Throwable e) {
    	// Day, month, 12-hour hour and minute with no year, so names from different days can
    	// repeat.
    	SimpleDateFormat format = new SimpleDateFormat("dd-MM-hh-mm");
		String timestamp = format.format(Calendar.getInstance().getTime());
		
		final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        String filename = timestamp + ".stacktrace";
        
        // The log goes to the app files folder, not to localPath; localPath only switches the
        // write on.
        if(localPath != null) {
        	writeToFile(stacktrace);
        }
        if(url != null) {
        	sendToServer(stacktrace, filename);
        }
        defaultUEH.uncaughtException(t, e);
    }

	private void writeToFile(String data) {
		String newString = "@\n" + Calendar.getInstance().getTime().toString() + "\n\n" + data + "\r\n";

		String datarows = readFromFile();
		// The file starts with @, so table[0] is the empty text before it and n entries give a
		// length of n+1. A missing file reads as empty text of length 1, so only the new entry is
		// written.
		String[] table = datarows.split("@");
		StringBuilder sb = new StringBuilder();
		
		// keep only the most recent entries together with the new one
		if (table.length >= 6) {
			// With five entries (length 6), entries 2 to 5 are kept and the oldest, entry 1, is
			// dropped, so the new entry makes five again.
			for(int i=2; i<6; i++)
				sb.append("@" + table[i]);
			sb.append(newString);
		}
		else {
			for(int i=1; i<table.length; i++)
				sb.append("@" + table[i]);
			sb.append(newString);
		}
		
		try {
			File myFile = new File(Ctx.getFilesDir(), LOGFileName);
			myFile.createNewFile();
			// false overwrites the file, since sb already holds the kept entries plus the new one.
			// Errors are ignored so the crash still reaches the previous handler.
			FileWriter fwriter = new FileWriter(myFile, false);
			BufferedWriter writer = new BufferedWriter(fwriter);
			writer.write(sb.toString());
			writer.flush();
			writer.close();
			fwriter.close();
		} catch (Exception e) {
		} 
	}
	
	private String readFromFile() {
		String aDataRow;
		String aBuffer = "";
		try {
			File myFile = new File(Ctx.getFilesDir(), LOGFileName);
			FileInputStream fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));

			while ((aDataRow = myReader.readLine()) != null) {
				// readLine strips line endings, so each line gets a plain newline back.
				aBuffer += aDataRow + "\n";
			}
			myReader.close();
			fIn.close();
		} catch (Exception e) {
			aBuffer = "";
		}
		return aBuffer;
	}
	
	/**
	 * Replaces the log with an empty file and ignores an IOException.
	 */
	private void ClearFile() {
		try {
			File myFile = new File(Ctx.getFilesDir(), LOGFileName);
			myFile.delete();
			myFile.createNewFile();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Writes one crash to its own file under localPath, named by the timestamp.
	 */
	private void writeToFile(String stacktrace, String filename) {
    	try {			
    		BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename));
    		bos.write(stacktrace);
    		bos.flush();
    		bos.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Sends filename and stacktrace as UTF-8 form fields. A failure, such as the error that network
     * use on the main thread raises, is only printed, so the previous handler still runs.
     */
    private void sendToServer(String stacktrace, String filename) {
    	DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("filename", filename));
        nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
        
        try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
