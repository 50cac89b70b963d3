/*
 * Builds the Event subclass matching an EventType. It rebuilds a configured event from a stored
 * Trigger by creating that subclass and letting its FromTrigger load the data.
 */
package pl.renretra.mycar.events;

import pl.renretra.mycar.objects.Trigger;

public class EventFactory {
	
	public static Event CreateEvent(Trigger tr)
	{
		Event ev = CreateEvent(tr.Type);
		
		// No subclass exists for this type, so null is returned without reading the trigger.
		if (ev == null)
		{
			ev = null;
		}
		else
		{
			ev.FromTrigger(tr);
		}
		return ev;
	}	
	
	public static Event CreateEvent(Event.EventType eType)
	{
		Event ev = null;
		// A null eType throws NullPointerException here, because switching on a null enum throws.
		switch (eType)
    	{
    	case SpeedExceeding:
    		ev = new EventSpeedExceeding();
    		break;  		
    	case SpeedExceeding20:
    		ev = new EventSpeedExceeding20();
    		break;
    	case SpeedExceeding50:
    		ev = new EventSpeedExceeding50();
    		break;
    	case VoltageDrop:
    		ev = new EventVoltageDrop();
    		break;
    	case EnterArea:
    		ev = new EventEnterArea();
    		break;
    	case NotOwnerRide:
    		ev = new EventNotOwnerRide();
    		break;
    	case AreaLevaeByNotOwner:
    		ev = new EventLeaveArea();
    		break;
    	case OC:
    		ev = new EventOC();
    		break;
    	case CarInspection:
    		ev = new EventCarInspection();
    		break;
    	// LowFuelLevel, like Undef through default, yields null.
    	case LowFuelLevel:
    		break;
    	case HighTemperature:
    		ev = new EventFluidTemp();
    		break;
    	case GPSLost:
    		ev = new EventGPSLost();
    		break;
    	case VehicleTowing:
    		ev = new EventTowing();
    		break;
    	case DeviceDisconnected:
    		ev = new EventDisconnected();
    		break;
    	default:
    		ev = null;
    	}
		return ev;
	}	
}
