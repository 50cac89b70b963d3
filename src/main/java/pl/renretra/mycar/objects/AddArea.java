/*
 * Parses the server's JSON reply to an add-area request into a result code and, on success, the
 * new area id. Callers read ResultCode and IdArea after Parse returns true, and use GetMessage to
 * turn a failure code into a string resource.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.DiagnosticActivity;
import pl.renretra.mycar.R;

public class AddArea {
    public enum AddAreaResultCode {
        OK(0), SessionNotFound(1), InternalError (404), DataFail (3);
        /**
         * Code is stored for each constant but is not used when parsing. InternalError carries
         * 404, while the server sends 2 for it.
         */
        public int Code;
        AddAreaResultCode(int code)
        {
            Code = code;
        }

        /**
         * Besides choosing the message, each failure case calls DiagnosticActivity.Klik with its
         * own fixed tag. OK gives 0, meaning there is no message to show.
         */
        public int GetMessage() {
            int messageId;
            switch (this) {
                case SessionNotFound:
                    DiagnosticActivity.Klik("10000");
                    messageId = R.string.message_general_no_connection;
                    break;
                case InternalError:
                    DiagnosticActivity.Klik("10001");
                    messageId = R.string.message_general_internal_error;
                    break;
                case DataFail:
                    DiagnosticActivity.Klik("10002");
                    messageId = R.string.message_areaedit_data_fail;
                    break;
                default:
                    messageId = 0;
            }
            return messageId;
        }
    }

    public AddAreaResultCode ResultCode = AddAreaResultCode.InternalError;
    public int IdArea = 0;
    /**
     * Returns false on malformed JSON or a missing field, and ResultCode may already be set to OK
     * when IdArea is the missing field. An unknown code leaves ResultCode null while still
     * returning true, so callers must check it for null.
     */
    public boolean Parse(String jsonStr)
    {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
            if(ResultCode == AddAreaResultCode.OK) {
                IdArea = jsonObj.getInt("IdArea");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //Server codes map to enum values by position, not by Code
    private AddAreaResultCode GetResultCode(int resultValue)
    {
        AddAreaResultCode result;
        switch (resultValue) {
            case 0:
                result = AddAreaResultCode.OK;
                break;
            case 1:
                result = AddAreaResultCode.SessionNotFound;
                break;
            case 2:
                result = AddAreaResultCode.InternalError;
                break;
            case 3:
                result = AddAreaResultCode.DataFail;
                break;
            default:
                // Server values outside 0..3 produce null.
                result = null;
        }
        return result;
    }

}
