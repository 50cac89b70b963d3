/*
 * Holds one alarm event (id, trigger, myCar time, integer coordinates, person, event type, address
 * text, read flag and RFID) and moves it between server JSON, a binary stream and UI helpers.
 * FromStream must read the fields in exactly the order ToStream writes them. compareTo sorts
 * newest first. The address helpers pull the postal code, city and street out of Address by
 * splitting on spaces, newlines and "ul. ".
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import pl.renretra.mycar.cache_communication.CachedMapInfo;
import pl.renretra.mycar.cache_communication.CachedMapsManager;
import pl.renretra.mycar.events.Event;

public class Alarm implements Comparable<Alarm> {
    public int ID;
    public int IdTrigger;
    public int Time;
    public int Latitude = 361000000;
    public int Longitude = 361000000;
    public int IdPerson = 0;
    public Event.EventType Type;
    public String Address = "";
    public boolean Readed = false;
    public long RFID = 0L;

    public String GetDesc()
    {
        // Formats Time after converting it with APIUtil.FromMyCarToUTC, using the default locale,
        // with the quoted " godz. " inserted literally between the date and the time.
        SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyy' godz. 'HH:mm", Locale.getDefault());
        return formater.format(APIUtil.FromMyCarToUTC(Time));
    }
    public CachedMapInfo GetMapInfo() {
        // A CachedMapInfo built from the alarm's integer coordinates is the lookup key for both
        // map getters below.
        CachedMapInfo info = new CachedMapInfo(Latitude, Longitude);
        return info;
    }
    public Bitmap GetLargeMap()
    {
        return CachedMapsManager.GetMap(GetMapInfo());
    }
    public Bitmap GetSmallMap()
    {
        return CachedMapsManager.GetSmallMap(GetMapInfo());
    }
    /**
     * Fields are assigned one at a time, so a missing or wrongly typed key returns false with the
     * earlier fields already overwritten. Type is read as an integer code and passed through
     * Event.EventType.GetValue.
     */
    public boolean Parse(JSONObject jObj)
    {
        try {
            ID = jObj.getInt("ID");
            IdTrigger = jObj.getInt("IdTrigger");
            Time = jObj.getInt("Time");
            Latitude = jObj.getInt("Latitude");
            Longitude = jObj.getInt("Longitude");
            IdPerson = jObj.getInt("IdPerson");
            Type = Event.EventType.GetValue(jObj.getInt("Type"));
            Address = jObj.getString("Address");
            Readed = jObj.getBoolean("Readed");
            RFID = jObj.getLong("RFID");
            return true;
        } catch (Exception ex)
        {
            return false;
        }
    }
    /**
     * Writes a fixed binary layout: six ints, the type's int value, Address as modified UTF-8, a
     * boolean and a long. A null Type or Address throws inside the try and returns false, possibly
     * after part of the record has been written.
     */
    public boolean ToStream(DataOutputStream out)
    {
        try {
            out.writeInt(ID);
            out.writeInt(IdTrigger);
            out.writeInt(Time);
            out.writeInt(Latitude);
            out.writeInt(Longitude);
            out.writeInt(IdPerson);
            out.writeInt(Type.getValue());
            out.writeUTF(Address);
            out.writeBoolean(Readed);
            out.writeLong(RFID);
            return true;
        } catch (Exception ex)
        {
            return false;
        }
    }
    /**
     * Must mirror ToStream field for field. Any change on one side needs the same change on the
     * other, or every later field is misread.
     */
    public boolean FromStream(DataInputStream in)
    {
        try {
            ID = in.readInt();
            IdTrigger = in.readInt();
            Time = in.readInt();
            Latitude = in.readInt();
            Longitude = in.readInt();
            IdPerson = in.readInt();
            Type = Event.EventType.GetValue(in.readInt());
            Address = in.readUTF();
            Readed = in.readBoolean();
            RFID = in.readLong();
            return true;
        } catch (Exception ex)
        {
            return false;
        }
    }
    @Override
    public Alarm clone()
    {
        // Field-by-field copy in which Type and Address are shared references.
        Alarm n = new Alarm();
        n.ID = ID;
        n.IdTrigger = IdTrigger;
        n.Time = Time;
        n.Latitude = Latitude;
        n.Longitude = Longitude;
        n.IdPerson = IdPerson;
        n.Type = Type;
        n.Address = Address;
        n.Readed = Readed;
        n.RFID = RFID;
        return n;
    }
    @Override
    public int compareTo(Alarm another)
    {
        // Reversed comparison: a later Time sorts first, so sorted lists run from newest to
        // oldest, and equal times compare as 0.
        if(another.Time > Time)
            return 1;
        if(another.Time < Time)
            return -1;
        return 0;
    }
    public String GetCity ()
    {
        // Takes the second space-separated token, cut at its first newline: "12-345 Town\nul. Main
        // 1" gives "Town". Fewer than two tokens gives "".
        String[] split_temp = Address.split(" ");
        if(split_temp.length > 1)
        {
            String[] split_address = split_temp[1].split("\n");
            return split_address[0].trim();
        }
        return "";
    }
    public String GetStreet ()
    {
        // The split pattern is a regex, so the dot matches any character. Exactly one match is
        // required: the example above gives "Main 1", while no match or several matches give "".
        String[] split_address = Address.split("ul. ");
        if(split_address.length == 2)
        {
            return split_address[1].trim();
        }
        return "";
    }
    public String GetPostal ()
    {
        String[] splitted_text = Address.split(" ");
        if(splitted_text.length > 0) {
            // Only a first token made of two digits, a hyphen and three digits, such as "12-345",
            // is returned. Any other first token gives "".
            if (splitted_text[0].matches("[0-9]{2}-[0-9]{3}")) {
                return splitted_text[0];
            }
        }
        return "";
    }
}
