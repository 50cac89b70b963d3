/*
 * Extends VehicleStatus parsing with live vehicle readings and four status slots, each holding an
 * image id and text. Parse lets the superclass read the JSON first, then reads the scalar fields
 * and fills the slots in array order. clone copies both the superclass fields and the readings,
 * and gives the copy its own StatusValue objects.
 */
package pl.renretra.mycar.objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MinStatus extends VehicleStatus {
    /**
     * The readings stay at -1, and RFID at 0, until Parse assigns them.
     */
    public int Speed = -1;
    public int SpeedLimit = -1;
    public double Voltage = -1;
    public int Rotation = -1;
    public int IdDriver = -1;
    public long RFID = 0;
    public int Direction = -1;
    public int GSMLevel = -1;
    public int IgnChTime = -1;
    public int Satellites = -1;
    public StatusValue[] Status = new StatusValue[4];

    /**
     * All four slots are filled here, so Status never holds null and Parse can write into
     * Status[i] directly.
     */
    public MinStatus() {
        for (int i = 0; i < 4; i++) {
            this.Status[i] = new StatusValue();
        }
    }

    public class StatusValue {
        public StatusImages ImageID = StatusImages.Empty;
        public String Value = "";

        public boolean Parse(JSONObject jObj) {
            try {
                // Value is set before ImageID, so a missing ImageID leaves the new text paired
                // with the old image.
                this.Value = jObj.getString("Value");
                this.ImageID = StatusImages.GetValue(jObj.getInt("ImageID"));
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        public StatusValue clone() {
            StatusValue o = new StatusValue();
            o.ImageID = this.ImageID;
            o.Value = this.Value;
            return o;
        }
    }

    public enum StatusImages {
        Empty(0), Parking(1),
        ABS(2), Battery(3), Engine(4), ESP(5), FuelWarn(6), HandBreak(7), Hazard(8),
        Heat1(9), Heat2(10), HightLights(11), LowLights(12), ParkingLights(13), Oil(14),
        SeatBelt(15), Spiral(16), EngineTemp(17), Trunk(18);
        private final int mIntValue;

        private StatusImages(int value) {
            this.mIntValue = value;
        }

        public int getValue() {
            return this.mIntValue;
        }

        public boolean Compare(int Value) {
            return this.mIntValue == Value;
        }

        /**
         * Linear search over the constants; an unknown number such as 42 falls back to Empty
         * rather than failing.
         */
        public static StatusImages GetValue(int Value) {
            for (StatusImages tmp : StatusImages.values()) {
                if (tmp.Compare(Value)) return tmp;
            }
            return StatusImages.Empty;
        }
    }

    public boolean Parse(String json) {
        try {
            if (super.Parse(json)) {
                JSONObject jsonObj = new JSONObject(json);
                // Fields are assigned in order, so a missing key, say Voltage, leaves Speed
                // through SpeedLimit updated while Parse returns false.
                this.Speed = jsonObj.getInt("Speed");
                this.Rotation = jsonObj.getInt("Rotation");
                this.IdDriver = jsonObj.getInt("IdDriver");
                this.RFID = jsonObj.getLong("RFID");
                this.Direction = jsonObj.getInt("Direction");
                this.SpeedLimit = jsonObj.getInt("SpeedLimit");
                this.Voltage = jsonObj.getDouble("Voltage");

                this.GSMLevel = jsonObj.getInt("GSMLevel");
                this.Satellites = jsonObj.getInt("Satellites");
                this.IgnChTime = jsonObj.getInt("IgnChTime");

                JSONArray pList = jsonObj.getJSONArray("Status");
                // More than four entries throw an index exception and return false after the first
                // four are filled; fewer entries leave the remaining slots with their earlier
                // values.
                for (int i = 0; i < pList.length(); i++) {
                    if (!this.Status[i].Parse(pList.getJSONObject(i))) return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public MinStatus clone() {
        MinStatus o = new MinStatus();
        o.ResultCode = this.ResultCode;
        o.IdVehicle = this.IdVehicle;
        o.Time = this.Time;
        o.Latitude = this.Latitude;
        o.Longitude = this.Longitude;
        o.City = this.City;
        o.Street = this.Street;
        o.Country = this.Country;
        o.SpeedLimit = this.SpeedLimit;
        o.State = this.State;

        o.Speed = this.Speed;
        o.Voltage = this.Voltage;
        o.Rotation = this.Rotation;
        o.IdDriver = this.IdDriver;
        o.RFID = this.RFID;
        o.Direction = this.Direction;
        o.SpeedLimit = this.SpeedLimit;
        o.GSMLevel = this.GSMLevel;
        o.IgnChTime = this.IgnChTime;
        o.Satellites = this.Satellites;

        // Each slot is copied, so changing a status in the clone does not touch the original.
        o.Status[0] = this.Status[0].clone();
        o.Status[1] = this.Status[1].clone();
        o.Status[2] = this.Status[2].clone();
        o.Status[3] = this.Status[3].clone();
        o.SSNotifyState = this.SSNotifyState;
        return o;
    }
}
