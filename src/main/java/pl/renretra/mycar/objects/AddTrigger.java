/*
 * Parses the server's JSON reply to an add-trigger request into a result code, plus the vehicle
 * and trigger ids on success. GetMessage turns each failure code into a string resource and
 * returns 0 for OK.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class AddTrigger {
    public enum AddTriggerResultCode {
        /**
         * The server's integer code is matched against ordinal(), so the order of these constants
         * fixes the wire mapping: 0 is OK and 6 is RegionFail.
         */
        OK(), SessionNotFound(), InternalError(), DataFail(), NotImplemented(), AlreadyExists(), RegionFail();
        public int GetMessage() {
            int messageId;
            switch (this) {
                case SessionNotFound:
                    messageId = R.string.message_general_no_connection;
                    break;
                case InternalError:
                    messageId = R.string.message_general_internal_error;
                    break;
                case DataFail:
                    messageId = R.string.message_trigger_data_fail;
                    break;
                case NotImplemented:
                    messageId = R.string.message_trigger_not_implemented;
                    break;
                case AlreadyExists:
                    messageId = R.string.message_trigger_exists;
                    break;
                case RegionFail:
                    messageId = R.string.message_trigger_region_fail;
                    break;
                default:
                    messageId = 0;
            }
            return messageId;
        }
    }

    /**
     * Unlike the other reply classes, this starts as OK. It stays OK if Parse fails before reading
     * the code, so check Parse's return value before trusting ResultCode.
     */
    public AddTriggerResultCode ResultCode = AddTriggerResultCode.OK;
    public int IdVehicle;
    public int IdTrigger;
    /**
     * IdVehicle and IdTrigger are read only on OK. If either is missing, Parse returns false after
     * ResultCode has already been set. An unknown code gives a null ResultCode and still returns
     * true.
     */
    public boolean Parse(String jsonStr)
    {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
            if(ResultCode == AddTriggerResultCode.OK) {
                IdVehicle = jsonObj.getInt("IdVehicle");
                IdTrigger = jsonObj.getInt("IdTrigger");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private AddTriggerResultCode GetResultCode(int resultValue)
    {
        AddTriggerResultCode result = null;
        // Any value outside 0..6 matches no ordinal and produces null.
        for(AddTriggerResultCode value : AddTriggerResultCode.values())
            if(value.ordinal() == resultValue)
            {
                result = value;
                break;
            }
        return result;
    }


}
