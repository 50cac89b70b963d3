package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class PersonPhoto 
{
	public PersonPhotoResultCode ResultCode = PersonPhotoResultCode.InternalError;
	public int PhotoSC = 0;
	public String mPhoto = null;
	public Bitmap PhotoBMP = null;
	
	public PersonPhoto() 
	{
	}
	
	/**
	 * A result code other than OK returns true with no photo. With OK, it returns true only when
	 * the checksum of the decoded bytes equals PhotoSC.
	 */
	public boolean Parse(String json)
	{
		boolean ret = false;
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));	
		
			if(ResultCode != PersonPhotoResultCode.OK)
				return true;
			
			PhotoSC = jsonObj.getInt("PhotoSC");
			mPhoto = jsonObj.getString("Photo");
			ret = CheckSC(GetPhotoBytes());
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
	
	public byte[] GetPhotoBytes()
	{
		return APIUtil.GetBytes(mPhoto);
	}
	
	/**
	 * Decodes on first call and caches the result in PhotoBMP.
	 */
	public Bitmap Photo()
	{
		if(PhotoBMP == null)
			PhotoBMP = APIUtil.GetImage(mPhoto);
		
		return PhotoBMP;
	}
	
	/**
	 * Values outside 0–4 give null.
	 */
	private PersonPhotoResultCode GetResultCode(int val)
	{			
		switch(val)
		{
			case 0:
				return PersonPhotoResultCode.OK;
			case 1:
				return PersonPhotoResultCode.SessionNotFound;
			case 2:
				return PersonPhotoResultCode.InternalError;
			case 3:
				return PersonPhotoResultCode.PersonNotFound;
			case 4:
				return PersonPhotoResultCode.NoPhoto;
		}
				
		return null;
	}	

	public boolean CheckSC(byte[] PhotoData)
	{
		int checkSC = APIUtil.CalcSC(PhotoData);
		return (checkSC == PhotoSC);
	}
	
	public enum PersonPhotoResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		PersonNotFound,
		NoPhoto
	}
}
