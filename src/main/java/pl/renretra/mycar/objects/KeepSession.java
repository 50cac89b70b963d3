/*
 * Reads only the result code from a JSON reply into KeepSessionResultCode. ResultCode starts as
 * InternalError, so an instance whose Parse never assigned it still reports an error.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class KeepSession {

    public KeepSessionResultCode ResultCode = KeepSessionResultCode.InternalError;

    public boolean Parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private KeepSessionResultCode GetResultCode(int Code) {
        switch (Code) {
            case 0:
                return KeepSessionResultCode.OK;
            case  1:
                return KeepSessionResultCode.SessionNotFound;
            case  2:
                return KeepSessionResultCode.InternalError;
            // Codes outside 0 to 2 yield null, which Parse stores while still returning true.
            default:
                return null;
        }
    }

    public enum KeepSessionResultCode {
        OK, SessionNotFound, InternalError
    }
}
