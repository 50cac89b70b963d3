/*
 * Parses the server's JSON reply to an add-person request: a result code and, on success, the
 * person's ID and phone number as returned. GetMessage maps each failure code to a string resource
 * and returns 0 for OK.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class AddPerson {
    public enum AddPersonResultCode {
        /**
         * The order of these constants is the wire format. GetResultCode matches the server value
         * against ordinal(), so 5 means PersonExists, and reordering or inserting constants
         * changes what each code means.
         */
        OK(), SessionNotFound(), InternalError(), DataFail(), PhoneIsIncorect(), PersonExists();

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
                    messageId = R.string.message_person_data_fail;
                    break;
                case PhoneIsIncorect:
                    messageId = R.string.message_person_phone_incorrect;
                    break;
                case PersonExists:
                    messageId = R.string.message_person_exists;
                    break;
                default:
                    messageId = 0;
            }
            return messageId;
        }
    }

    public AddPersonResultCode ResultCode = AddPersonResultCode.InternalError;
    public int ID = 0;
    public String PhoneNumber;
    /**
     * Returns false on bad JSON or missing fields. ID and PhoneNumber are filled only on OK and
     * otherwise keep their previous values. An unknown code sets ResultCode to null but still
     * returns true.
     */
    public boolean Parse(String jsonStr)
    {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
            if(ResultCode == AddPersonResultCode.OK) {
                ID = jsonObj.getInt("ID");
                PhoneNumber = jsonObj.getString("PhoneNumber");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private AddPersonResultCode GetResultCode(int resultValue)
    {
        AddPersonResultCode result = null;
        // A linear scan over values(). A negative value, or one of 6 or more, matches nothing and
        // returns null.
        for(AddPersonResultCode value : AddPersonResultCode.values())
            if(value.ordinal() == resultValue)
            {
                result = value;
                break;
            }
        return result;
    }

}
