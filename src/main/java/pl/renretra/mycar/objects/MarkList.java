/*
 * Parses a JSON reply listing vehicle marks into ResultCode and a list of id and name pairs. Only
 * an OK code makes Parse read the List array; Empty and InternalError leave the list untouched.
 * GetMessage gives a string resource only for InternalError.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class MarkList {
    public MarkListResultCode ResultCode = MarkListResultCode.OK;
    public ArrayList<VehicleMark> List = new ArrayList<VehicleMark>();

    public boolean Parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);

            this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));

            // Each element needs both IdMark and Name. A missing one aborts with false but keeps
            // the marks already added, and repeated calls append to List.
            if (this.ResultCode == MarkListResultCode.OK) {
                JSONArray pList = jsonObj.getJSONArray("List");
                for (int i = 0; i < pList.length(); i++) {
                    JSONObject pObj = pList.getJSONObject(i);
                    VehicleMark mark = new VehicleMark();
                    mark.IdMark = pObj.getInt("IdMark");
                    mark.Name = pObj.getString("Name");
                    this.List.add(mark);
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private MarkListResultCode GetResultCode(int Code) {
        switch (Code) {
            case 0:
                return MarkListResultCode.OK;
            case 1:
                return MarkListResultCode.Empty;
            case 2:
                return MarkListResultCode.InternalError;
            // Any other code gives null, and Parse still returns true.
            default:
                return null;
        }
    }

    public class VehicleMark {
        public int IdMark;
        public String Name;
    }

    public enum MarkListResultCode {
        OK, Empty, InternalError;

        public int GetMessage() {
            switch (this) {
                case InternalError:
                    return R.string.message_general_internal_error;
                // OK and Empty give 0 instead of a resource id.
                default:
                    return 0;
            }
        }
    }
}
