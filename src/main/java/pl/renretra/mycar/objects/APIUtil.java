/*
 * Static helpers for the app's data exchange: base64x text to and from bytes, bitmaps to and from
 * JPEG bytes, a byte checksum, distances between coordinates, and conversion between Date and
 * myCar time (seconds counted from the start of 2000). They also group myCar times into days and
 * parse MAC strings. The image helpers chain together: GetImage(String) decodes base64x through
 * GetBytes and then BitmapFactory, while GetBase64X(GetImageBytes(bmp)) goes the other way.
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class APIUtil {
    //Parsuje string zakodowany w base64x do tablicy bajtów
    public static byte[] GetBytes(String b64X)
    {
        byte[] buff;
        // base64x uses '-', '_' and '*' in place of '+', '/' and '='. These three replacements
        // restore standard base64 before decoding and mirror GetBase64X.
        String base64 = b64X.replace('-', '+');
        base64 = base64.replace('_','/');
        base64 = base64.replace('*','=');
        buff = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        return buff;
    }

    //Konwertuje tablicę bajtów do Bitmapy
    public static Bitmap GetImage(byte[] buff)
    {
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(buff, 0, buff.length);
    }

    //Konwertuje obraz zakodowany w base64x do Bitmapy
    public static Bitmap GetImage(String b64X)
    {
        byte[] buff = GetBytes(b64X);
        return GetImage(buff);
    }

    //Konwertuje tablicę bajtów do base64x
    public static String GetBase64X(byte[] buff)
    {
        // The DEFAULT flag wraps long output with newlines, and those newlines stay in the base64x
        // string.
        String base64 = android.util.Base64.encodeToString(buff, android.util.Base64.DEFAULT);
        base64 = base64.replace('+', '-');
        base64 = base64.replace('/', '_');
        base64 = base64.replace('=', '*');
        return base64;
    }

    //Zapisuje obraz do tablicy bajtów
    public static byte[] GetImageBytes(Bitmap img){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, but JPEG is still lossy, so an encode and
        // decode round trip does not give back identical pixels.
        img.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] imgBytes = stream.toByteArray();
        return imgBytes;
    }

    //Oblicza sumę kontrolną
    public static int CalcSC(byte[] buff)
    {
        int sc = 0;
        for(int i = 0; i < buff.length; i++)
            sc += buff[i] < 0 ? 256 + buff[i] : buff[i];
        return sc;
    }

    //Oblicza odleglość między punktami
    static public double CalcLen(double Lat1, double Lon1, double Lat2, double Lon2)
    {
        // Spherical law of cosines: degrees are converted to radians, Res is the cosine of the
        // central angle, and the angle in degrees is scaled by 111.12. A NaN from either step,
        // such as acos of a value outside [-1, 1], returns -1 instead.
        Lat1 *= Math.PI / 180;
        Lat2 *= Math.PI / 180;
        Lon1 *= Math.PI / 180;
        Lon2 *= Math.PI / 180;
        double Res = Math.sin(Lat1) * Math.sin(Lat2) + Math.cos(Lat1) * Math.cos(Lat2) * Math.cos(Lon1 - Lon2);
        if (Double.isNaN(Res))
            return -1;
        Res = Math.acos(Res);
        if (Double.isNaN(Res))
            return -1;
        Res *= 180 / Math.PI;
        return Res * 111.12;
    }

    //Konwertuje czas z czasu myCar na czas w systemie UTC
    public static Date FromMyCarToUTC(int time)
    {
        // The epoch is set as midnight, 1 January 2000, in UTC. Switching the zone afterwards does
        // not move that instant, so only the added seconds matter: time 86400 lands one day after
        // the epoch.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(cal.getTimeInMillis() + (long)time * 1000L);
        return new Date(cal.getTimeInMillis());
    }

    //Konwertuje czas z UTC na czas myCar
    public static int ToMyCarTime(Date dt)
    {
        // Here the epoch is midnight, 1 January 2000, in the device's default zone, with
        // milliseconds cleared. The difference in seconds is truncated toward zero and cast to
        // int.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) ((dt.getTime() - cal.getTimeInMillis()) / 1000);
    }

    //Oblicza odległość między 2 punktami
    public static double GetDistanceBetween(LatLng start, LatLng end)
    {
        // Location.distanceBetween writes the distance in metres into results[0].
        float[] results = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
        return results[0];
    }

    //Konwertuje MAC adres z typu string do liczby
    public static long StringMACToLong(String address)
    {
        String[] elements = address.split(":");
        long mac = 0;

        // Only exactly six colon-separated parts are parsed; any other count returns 0. A part
        // that is not hex makes parseInt throw.
        if (elements.length == 6) {

            byte[] addressInBytes = new byte[6];

            for (int i = 0; i < 6; i++) {
                addressInBytes[i] = (byte) Integer.parseInt(elements[i], 16);
            }

            for (int i = 0; i < 6; i++)
            {
                // The 0xFF mask undoes sign extension of the byte, and the bytes are shifted into
                // place most significant first. So "00:00:00:00:01:FF" becomes 0x1FF = 511.
                long t = ((long)addressInBytes[i] & 0xFF) << ((5 - i) * 8);
                mac = mac | t;
            }
        }
        return mac;
    }

    public static int GetDayID(int mcTime)
    {
        // Days are 86400-second spans counted from the myCar epoch: 90000 gives day 1, which
        // starts at 86400. Integer division truncates toward zero, so negative times down to
        // -86399 also land in day 0.
        return mcTime / (24 * 60 * 60);
    }

    public static int GetDayStartFromDayID(int dayID)
    {
        return dayID * (24 * 60 * 60);
    }

    public static int GetDayStartTime(int mcTime)
    {
        return GetDayStartFromDayID(GetDayID(mcTime));
    }
}
