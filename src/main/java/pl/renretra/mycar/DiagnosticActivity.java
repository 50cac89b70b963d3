/*
 * Shows a diagnostics screen with memory use, the installed app version, the last background
 * checkpoint and the exception list, all read from DebugInfo. Its buttons delete cached map files,
 * request the start/stop notify state, show the exception log file (with copy and clear), and show
 * the in-memory click log (with clear). The static LOG is fed by Klik from anywhere in the app,
 * and Klik also counts each click id through UsingStatistics.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.DebugInfo;
import pl.renretra.mycar.objects.UsingStatistics;

public class DiagnosticActivity extends Activity {

	private TextView memory_usage;
	private TextView ver;
	private TextView last_checkpoint;
	private ListView exceptions_listview;
	public static Context CTX;
	/**
	 * Click log shared by every caller of Klik: one id per line, appended without limit until the
	 * clear button of the click dialog resets it to an empty string.
	 */
	public static String LOG = "";
	public static String VehicleSN ;
	public static String APP_VERSION = "15.0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostic);

		memory_usage = (TextView)findViewById(R.id.memory_usage);
		ver = (TextView)findViewById(R.id.text_ver);
		// If the package lookup fails, the version label keeps its layout text and only the stack
		// trace is printed.
		try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        ver.setText("v." + pInfo.versionName); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		last_checkpoint = (TextView)findViewById(R.id.last_checkpoint);
		exceptions_listview = (ListView)findViewById(R.id.exceptions_listview);
		
		// Runs after all views are bound, since Refresh writes into memory_usage, last_checkpoint
		// and exceptions_listview.
		Refresh();
		
		this.findViewById(R.id.button2)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Maps are deleted only after the user confirms in the yes/no alert.
				Msg.ShowYesNoAlert(DiagnosticActivity.this, "Usunąć mapki?", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeleteMaps();
					}
				});
				
			}
		});
		
		this.findViewById(R.id.btn_state)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DataRequest.GetStartStopNotifyState(null);
			}
		});
		
		this.findViewById(R.id.btn_log)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// The log file is read once, when the button is pressed, and both the message
					// and the copy action use this snapshot. The message view is looked up after
					// show(), because the dialog creates its views only then, and its text is
					// shrunk to size 10.
					final String message = readFromFile();
					((TextView)new AlertDialog.Builder(DiagnosticActivity.this)
		    		.setMessage(message)
		    		.setPositiveButton("Ok", null)
		    		.setNeutralButton("Kopiuj", new DialogInterface.OnClickListener() {


						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Below API 11 only the text-based android.text.ClipboardManager
							// exists; from API 11 the content ClipboardManager takes a plain-text
							// ClipData.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								clipboard.setText(message);  

							} else {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
								ClipData clip = ClipData.newPlainText("Copied Text", message);
								clipboard.setPrimaryClip(clip);
							}
						} 
					})
		    		.setNegativeButton("Wyczyść", new DialogInterface.OnClickListener() {
		        	
		        	@Override
		        	public void onClick(DialogInterface dialog, int which) {
		        		try {
			        		// Deleting and then recreating leaves an empty log file in place, so
			        		// the next read finds a file; an IOException here is ignored.
			        		File myFile = new File(getFilesDir(), CustomExceptionHandler.LOGFileName);
			        		myFile.delete();
			        		myFile.createNewFile();
		        		} catch (IOException e) {
						}
		        	}
		        }).show()
		        .findViewById(android.R.id.message)).setTextSize(10);
		        	
				
			}
		});
		
		this.findViewById(R.id.btn_kliki)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TextView)new AlertDialog.Builder(DiagnosticActivity.this)
	    		.setMessage(LOG)
	    		.setPositiveButton("Ok", null)
	    		.setNegativeButton("Wyczyść", new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		LOG = "";
	        	}
	        }).show()
	        .findViewById(android.R.id.message)).setTextSize(10);     	
			}
		});
	}
	
	private void Refresh(){
		memory_usage.setText(DebugInfo.GetAppMemoryInfo());
		// The time is passed to new Date, so it is read as milliseconds since the epoch and
		// printed in the device's default time zone.
		last_checkpoint.setText(DebugInfo.GetBackgroundLastCheckpointID() +" Czas: "+new Date(DebugInfo.GetBackgroundLastCheckpointTIME()));
		
		List<String> strings = DebugInfo.GetExceptionList();
		// The adapter wraps the list as returned now; each refresh builds a new adapter rather
		// than updating this one.
		ArrayAdapter<String> adapter = 	new ArrayAdapter<String> (this,R.layout.diagnostics_list_item, strings);
		exceptions_listview.setAdapter(adapter);
	}
	
	/**
	 * This overload matches the click-handler signature and ignores v.
	 */
	public void Refresh(View v){
		Refresh();
	}
	
	private void DeleteMaps() {
		// The folder is files/V<serial>/MapsV2; a null VehicleSN gives the name Vnull.
		File MainCacheDir = new File(getFilesDir(), "/V" + VehicleSN);
		String MapsDirName = "MapsV2";
		final File dir = new File(MainCacheDir.getAbsolutePath() + "/" + MapsDirName);
		// Only entries directly inside MapsV2 are deleted; the folder itself stays, and
		// File.delete does not remove non-empty subfolders.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}
	
    /**
     * Returns the exception log with every line ended by a newline. Any exception while opening or
     * reading gives an empty string, discarding whatever was already read.
     */
    private String readFromFile() {

        String aDataRow = "";
        String aBuffer = "";
        try {
                        File myFile = new File(getFilesDir(), CustomExceptionHandler.LOGFileName);
                        FileInputStream fIn = new FileInputStream(myFile);
                        BufferedReader myReader = new BufferedReader(
                                        new InputStreamReader(fIn));
                        while ((aDataRow = myReader.readLine()) != null) {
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
	 * The id is parsed to int for the usage counter, so "1420" counts 1420; a non-numeric id
	 * throws NumberFormatException before anything is logged.
	 */
	public static void Klik(String id)
	{
		UsingStatistics.Increment(Integer.parseInt(id));
		LOG += id+"\n";
	}
	
	/**
	 * Works like the String form without parsing; both append the id on its own line.
	 */
	public static void Klik(int id)
	{
		UsingStatistics.Increment(id);
		LOG += id+"\n";
	}

}
