/*
 * Turns the JSON reply to a trigger deletion into a result code plus, on success, a vehicle id;
 * GetMessage maps failure codes to string resources, with 0 for OK.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class DelTrigger {
    public DelTriggerResultCode ResultCode = DelTriggerResultCode.OK;
    public int IdVehicle;

    /**
     * Returns false on malformed JSON or a missing key. ResultCode is set before IdVehicle is
     * read, so code 0 without IdVehicle leaves ResultCode at OK yet returns false.
     */
    public boolean Parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));

            if (this.ResultCode == DelTriggerResultCode.OK) {
                this.IdVehicle = jsonObj.getInt("IdVehicle");
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private DelTriggerResultCode GetResultCode(int Code) {
        switch (Code) {
            case 0:
                return DelTriggerResultCode.OK;
            case 1:
                return DelTriggerResultCode.SessionNotFound;
            case 2:
                return DelTriggerResultCode.InternalError;
            case 3:
                return DelTriggerResultCode.TriggerNotExists;
            // An unlisted code, say 7, gives null, so ResultCode can be null while Parse returns
            // true.
            default:
                return null;
        }
    }

    public enum DelTriggerResultCode {
        OK, SessionNotFound, InternalError, TriggerNotExists;

        public int GetMessage() {
            switch (this) {
                    case SessionNotFound:
                        return R.string.message_general_no_connection;
                    case InternalError:
                        return R.string.message_general_internal_error;
                    case TriggerNotExists:
                        return R.string.message_trigger_not_exists;
                    default:
                        return 0;
            }
        }
    }
}
