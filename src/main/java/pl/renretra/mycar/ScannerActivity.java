package pl.renretra.mycar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the activation code from its label: asks the camera app for a picture and decodes the
 * barcode or QR code in it. Finishes with RESULT_OK and the code in the extra "result", or with
 * RESULT_CANCELED when no picture or no code came back.
 */
public class ScannerActivity extends Activity
{
	private static final int CAMERA_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String code = null;
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null)
			code = Decode(GetPicture(data));

		if (code != null)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", code);
			setResult(RESULT_OK, returnIntent);
		}
		else
			setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The camera app gives the picture in the extra "data", or a content address of it.
	 */
	private Bitmap GetPicture(Intent data)
	{
		if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap)
			return (Bitmap) data.getExtras().get("data");
		try
		{
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap picture = BitmapFactory.decodeStream(in);
			in.close();
			return picture;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String Decode(Bitmap picture)
	{
		if (picture == null)
			return null;
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try
		{
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
