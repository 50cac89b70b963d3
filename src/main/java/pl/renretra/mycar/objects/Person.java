package pl.renretra.mycar.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import pl.renretra.mycar.cache_communication.Caches;

public class Person
{
	public ArrayList<StopPoint> PersonStopList = new ArrayList<StopPoint>();
	public String FirstName = null;
	public String LastName = null;
	public String PhoneNumber = "";
	public boolean HavePhoto = false;
	public long RFID = 0L;
	public int ID = -1;
	public int Exceeding20Count;
	public int Exceeding50Count;
	public int RoutesCount;
	public int KilometersCount;
	
	/**
	 * Parse leaves the counters and PersonStopList untouched.
	 */
	public boolean Parse(JSONObject jsonObj) 
	{
		boolean ret = false;
		
		try
		{
			ID = jsonObj.getInt("ID");
			FirstName = jsonObj.getString("FirstName");
			LastName = jsonObj.getString("LastName");
			PhoneNumber = jsonObj.getString("PhoneNumber");
			HavePhoto = jsonObj.getBoolean("HavePhoto");
			RFID = jsonObj.getLong("RFID");
			
			ret = true;
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	public String GetFullName()
	{
		// An ID of 0 or less with a known RFID shows the card number, e.g. "ID: 4711".
		if(ID <= 0 && RFID > 0)
			return "ID: " + RFID;
		
		// With no names, ID 0 gets the unidentified-driver label. Any other ID, including the
		// default -1, gets "Brak".
		if(FirstName == null && LastName == null)
		{
			if(ID == 0)
				return "Niezidentyfikowany Kierowca";
			else
				return "Brak";
		}
		else
			return (FirstName != null ? FirstName : "") + " " + (LastName != null ? LastName : "");
	}
	
	/**
	 * Returns null without touching the cache when HavePhoto is false.
	 */
	public Bitmap GetPicture()
	{
		if(HavePhoto == false)
			return null;

		return Caches.GetCaches().ReadPersonPhoto(ID);		
	}

	/**
	 * Removes "<ID>.png" from the app's pictures directory. Storage that is only read-only still
	 * passes the check. The result of delete is ignored.
	 */
	public void DeleteAvatar(Context context)
	{
		if(!isExternalStorageReadable())
		{
			Toast.makeText(context, "Brak karty SD", Toast.LENGTH_SHORT).show();
			return;
		}
						
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ID + ".png");
		
		file.delete();
	}
	
	public boolean isExternalStorageWritable() 
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        return true;
	    }
	    
	    return false;
	}
	
	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() 
	{
	    String state = Environment.getExternalStorageState();
	    if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        return true;
	    }

	    return false;
	}	
	
	/**
	 * Order: ID, names, phone, photo flag as int 1/0, RFID. FromStream must mirror this order.
	 * Counters and stops are not written.
	 */
	public boolean ToStream(DataOutputStream out)
	{
		boolean ret = false;
		
		try
		{
			out.writeInt(ID);
			out.writeUTF(FirstName);
			out.writeUTF(LastName);
			out.writeUTF(PhoneNumber);
			out.writeInt(HavePhoto ? 1 : 0);
			out.writeLong(RFID);
			
			ret = true;
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
	
	public boolean FromStream(DataInputStream in)
	{
		boolean ret = false;
		
		try
		{
			ID = in.readInt();
			FirstName = in.readUTF();
			LastName = in.readUTF();
			PhoneNumber = in.readUTF();
			// Only exactly 1 counts as true.
			HavePhoto = in.readInt() == 1;
			RFID = in.readLong();
			
			ret = true;
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}		
	
	/**
	 * The clone starts with an empty PersonStopList.
	 */
	public Person clone()
	{
		Person ClonePerson = new Person();
		
		ClonePerson.ID = ID;
		ClonePerson.FirstName = FirstName;
		ClonePerson.LastName = LastName;
		ClonePerson.PhoneNumber = PhoneNumber;
		ClonePerson.HavePhoto = HavePhoto;
		ClonePerson.RFID = RFID;
		ClonePerson.Exceeding20Count = Exceeding20Count;
		ClonePerson.Exceeding50Count = Exceeding50Count;
		ClonePerson.RoutesCount = RoutesCount;
		ClonePerson.KilometersCount = KilometersCount;
		
		return ClonePerson;		
	}	
};
