/*
 * Extends the VehicleStatus reply parsing with a list of parameter readings taken from the Status
 * array. Parse lets the superclass read the same JSON first, then builds one ParamValue per array
 * element in order.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullStatus extends VehicleStatus {

    public ArrayList<ParamValue> Status = new ArrayList<ParamValue>();

    public class ParamValue {
        public int IdParam;
        public Parameter.ParamTypes IdParamType;
        public int Time;
        public int Value;

        public boolean Parse(JSONObject jObj) {
            try {
                this.IdParam = jObj.getInt("IdParam");
                this.IdParamType = Parameter.ParamTypes.GetValue(jObj.getInt("IdParamType"));
                this.Time = jObj.getInt("Time");
                this.Value = jObj.getInt("Value");
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
    }

    /**
     * Any failure, whether in the superclass, the JSON or one element, returns false. Entries
     * added before the failing element stay in Status, and a second call appends to the existing
     * list.
     */
    public boolean Parse(String json) {
        try {
            if (super.Parse(json)) {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray pList = jsonObj.getJSONArray("Status");
                for (int i = 0; i < pList.length(); i++) {
                    ParamValue p = new ParamValue();
                    if (!p.Parse(pList.getJSONObject(i))) return false;
                    this.Status.add(p);
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
        }
        return false;
    }
}
