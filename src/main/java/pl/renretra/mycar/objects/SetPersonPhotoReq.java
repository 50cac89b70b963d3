/*
 * Serialises a request that sets or clears a person's photo as JSON, and returns an empty string
 * if building it throws.
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class SetPersonPhotoReq
{
	public int IdPerson;
	public Bitmap Photo;

	public SetPersonPhotoReq() { }
	
	public String ToJSON()
	{
		String s = "";
		
		try
		{
			JSONObject jObj = new JSONObject();
			
			jObj.put("IdPerson", IdPerson);
			
			if(Photo != null)
			{
				byte[] photoBytes = APIUtil.GetImageBytes(Photo);
				jObj.put("Photo", APIUtil.GetBase64X(photoBytes));
				jObj.put("PhotoSC", APIUtil.CalcSC(photoBytes));
			}
			else
			{
				// With no bitmap, the checksum is sent as 0. Calling org.json's put with a null
				// value drops the Photo key instead of writing null.
				jObj.put("Photo", null);
				jObj.put("PhotoSC", 0);
			}
			
			s = jObj.toString();
		}
		catch(Exception e) { }
		
		return s;
	}
}
