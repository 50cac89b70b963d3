/*
 * Reads the result code of a JSON reply into ModAreaResultCode; GetMessage maps each failure code
 * to a string resource, several of them specific to area editing.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class ModArea {
    /**
     * Starts as InternalError, so an instance that was never parsed, or whose first Parse failed,
     * reports an error.
     */
    public ModAreaResultCode ResultCode = ModAreaResultCode.InternalError;

    public boolean Parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private ModAreaResultCode GetResultCode(int Code) {
        switch (Code) {
            case 0:
                return ModAreaResultCode.OK;
            case 1:
                return ModAreaResultCode.SessionNotFound;
            case 2:
                return ModAreaResultCode.InternalError;
            case 3:
                return ModAreaResultCode.DataFail;
            case 4:
                return ModAreaResultCode.AreaNotFound;
            // Codes above 4 or below 0 give null, which Parse stores while returning true.
            default:
                return null;
        }
    }

    public enum ModAreaResultCode {
        OK, SessionNotFound, InternalError, DataFail, AreaNotFound;

        public int GetMessage() {
            switch (this) {
                case SessionNotFound:
                    return R.string.message_general_no_connection;
                case InternalError:
                    return R.string.message_general_internal_error;
                case DataFail:
                    return R.string.message_areaedit_data_fail;
                case AreaNotFound:
                    return R.string.message_areaedit_area_not_found;
                // Only OK reaches here, giving 0 rather than a resource id.
                default:
                    return 0;
            }
        }
    }
}
