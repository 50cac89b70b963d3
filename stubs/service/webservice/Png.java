package webservice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the stand-in for the app's web service (see StandInService): plain generated PNG images
 * (a map placeholder, since no map renderer is rebuilt, and a placeholder person photo) and the
 * service's "base64x" image encoding with its byte-sum checksum.
 */
public class Png
{
	/** A map-like placeholder: a street grid that moves with the position, and a red dot at the centre. */
	static byte[] Map(double lat, double lon, int w, int h) throws Exception
	{
		int[] px = new int[w * h];
		int ox = (int)Math.floor(lon * 20000) % 40, oy = (int)Math.floor(lat * 20000) % 40;
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				boolean street = Math.floorMod(x + ox, 40) < 3 || Math.floorMod(y - oy, 40) < 3;
				int dx = x - w / 2, dy = y - h / 2;
				px[y * w + x] = dx * dx + dy * dy <= 25 ? 0xD02020 : street ? 0xFFFFFF : 0xE8E2D0;
			}
		}
		return Encode(w, h, px);
	}

	/** A placeholder photo: a light circle on a solid colour. */
	static byte[] Photo(int rgb) throws Exception
	{
		int s = 96;
		int[] px = new int[s * s];
		for (int i = 0; i < px.length; i++)
		{
			int dx = i % s - s / 2, dy = i / s - s / 2;
			px[i] = dx * dx + dy * dy < 30 * 30 ? 0xF0F0F0 : rgb;
		}
		return Encode(s, s, px);
	}

	static byte[] Encode(int w, int h, int[] px) throws Exception
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++)
		{
			z.write(0);
			for (int x = 0; x < w; x++)
			{
				int c = px[y * w + x];
				z.write(c >> 16 & 255);
				z.write(c >> 8 & 255);
				z.write(c & 255);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(hdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		Chunk(d, "IHDR", hdr.toByteArray());
		Chunk(d, "IDAT", raw.toByteArray());
		Chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void Chunk(DataOutputStream d, String type, byte[] data) throws Exception
	{
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int)crc.getValue());
	}

	/** Base64 with '-', '_' and '*' in place of '+', '/' and '='. */
	static String ToBase64X(byte[] b)
	{
		return Base64.getEncoder().encodeToString(b).replace('+', '-').replace('/', '_').replace('=', '*');
	}

	static byte[] FromBase64X(String s)
	{
		return Base64.getDecoder().decode(s.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace('*', '='));
	}

	/** The sum of the bytes read as unsigned. */
	static int Sum(byte[] b)
	{
		int sc = 0;
		for (byte x : b) sc += x & 255;
		return sc;
	}
}
