/*
 * Parses a JSON reply that carries an image as a string field and turns it into a Bitmap. On an OK
 * code Parse stores MapSC and the string, then compares APIUtil.CalcSC over the bytes from
 * APIUtil.GetBytes with MapSC. Only on a match does it decode the bitmap through Map(), which
 * caches it.
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class MapImage {

    public MapImageResultCode ResultCode = MapImageResultCode.OK;
    public String MapID = "";
    public Bitmap Map = null;
    private int MapSC;
    private String mMap;

    public boolean Parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));

            if (this.ResultCode == MapImageResultCode.OK) {
                this.MapSC = jsonObj.getInt("MapSC");
                this.mMap = jsonObj.getString("Map");
                // A mismatch returns false with no bitmap decoded, though ResultCode stays OK.
                if (!CheckSC(this.GetMapBytes())) {
                    return false;
                } else {
                    this.Map();
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Decodes lazily and keeps the first result, so the bitmap is not rebuilt if mMap changes
     * after Map was set.
     */
    public Bitmap Map() {
        if (this.Map == null) {
            this.Map = APIUtil.GetImage(this.mMap);
        }
        return this.Map;
    }

    private byte[] GetMapBytes() {
        return APIUtil.GetBytes(this.mMap);
    }

    private MapImageResultCode GetResultCode(int Code) {
        switch (Code) {
            case 0:
                return MapImageResultCode.OK;
            case 1:
                return MapImageResultCode.SessionNotFound;
            case 2:
                return MapImageResultCode.InternalError;
            case 3:
                return MapImageResultCode.DataFail;
            default:
                return null;
        }
    }

    public boolean CheckSC(byte[] Bytes) {
        int value = APIUtil.CalcSC(Bytes);
        return (value == this.MapSC);
    }

    public enum MapImageResultCode {
        OK, SessionNotFound, InternalError, DataFail
    }
}
