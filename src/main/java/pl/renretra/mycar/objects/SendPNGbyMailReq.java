/*
 * Builds the JSON body for mailing a picture: the address, the bitmap's bytes as Base64, and a
 * checksum computed over those same bytes. ToJSON returns an empty string if any step throws.
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class SendPNGbyMailReq
{
	public String Email;
	public Bitmap Picture;

	public SendPNGbyMailReq() { }
	
	public String ToJSON()
	{
		String s = "";

		try
		{
			JSONObject jObj = new JSONObject();
			
			jObj.put("Email", Email);

			byte[] pictureBytes = APIUtil.GetImageBytes(Picture);
			jObj.put("Picture", APIUtil.GetBase64X(pictureBytes));
			jObj.put("PictureSC", APIUtil.CalcSC(pictureBytes));

			s = jObj.toString();
		}
		catch(Exception e) { }
		
		return s;
	}
}
