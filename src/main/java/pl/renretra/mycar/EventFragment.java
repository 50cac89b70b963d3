/*
 * Base fragment for event editing screens. Save and cancel clicks are logged through
 * DiagnosticActivity.Klik and sent to DataRequest as add, modify or delete trigger requests, with
 * this fragment as the callback. DataRequestResult then closes the screen with a back press on
 * success or shows the result code's message; an error state or a null result gives a retry alert
 * instead.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.support.v4.app.Fragment;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.events.Event;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.AddTrigger;
import pl.renretra.mycar.objects.DelTrigger;
import pl.renretra.mycar.objects.ModTrigger;

public class EventFragment extends Fragment implements IDataRequestResult
{
	/**
	 * IdEvent 0 marks an event that is not yet saved, so it is added; any other id modifies the
	 * existing trigger. The click id is the type code followed by an action code, so saving a new
	 * SpeedExceeding20 logs 1420.
	 */
	protected void BtnSaveClick(Event eventEntity) {
		if( eventEntity.IdEvent == 0){
			DiagnosticActivity.Klik(GetClickID(eventEntity.Type) + "20");
			DataRequest.AddTriggers(eventEntity.GetTrigger(), this);
		}else{
			DiagnosticActivity.Klik(GetClickID(eventEntity.Type) + "22");
			DataRequest.ModTriggers(eventEntity.GetTrigger(), this);
		}
	}
	
	/**
	 * For a saved event, cancel deletes its trigger (action 23); for a new one it only leaves the
	 * screen (action 21).
	 */
	protected void BtnCancelClick(Event event){
		if( event.IdEvent != 0){
			DiagnosticActivity.Klik(GetClickID(event.Type) + "23");
			DataRequest.DelTriggers(event.GetTrigger().IdTrigger, this);
		}else{
			DiagnosticActivity.Klik(GetClickID(event.Type) + "21");
			getActivity().onBackPressed();
		}
	}
	
	@Override
	public void DataRequestResult(DataRequest result) {
		if( result.GetState() != DataRequest.RequestState.Error && result.GetResult() != null){
		
			// Only the three trigger result types are handled; any other request type does
			// nothing.
			switch (result.GetType()) {
			case ModTrigger:
				ModTrigger modTrigger = (ModTrigger)result.GetResult();
			if( modTrigger.ResultCode == ModTrigger.ModTriggerResultCode.OK){
				getActivity().onBackPressed();
			}else{
				Msg.ShowSimpleAlert(getActivity(), modTrigger.ResultCode.GetMessage());
			}
				break;
			case AddTrigger:
				AddTrigger addTrigger = (AddTrigger)result.GetResult();
				if( addTrigger == null){	 return;}
				if( addTrigger.ResultCode == AddTrigger.AddTriggerResultCode.OK){
					getActivity().onBackPressed();
				}else{
					Msg.ShowSimpleAlert(getActivity(), addTrigger.ResultCode.GetMessage());
				}
				break;
			case DelTrigger:
				DelTrigger delTrigger = (DelTrigger)result.GetResult();
				if( delTrigger.ResultCode == DelTrigger.DelTriggerResultCode.OK){
					getActivity().onBackPressed();
				}else{
					Msg.ShowSimpleAlert(getActivity(), delTrigger.ResultCode.GetMessage());
				}
				break;
			}
		}else{
			Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, null);
		}
	}
	
	@Override
	public Activity GetActivity() {
		return getActivity();
	}
	
	/**
	 * Maps each event type to a two-digit code. A type not listed keeps the empty string, so the
	 * click id is just the action code, such as 20.
	 */
	private String GetClickID(Event.EventType type)
	{
		String out ="";
		switch (type) {
		case SpeedExceeding20:
			out = "14";
			break;
		case SpeedExceeding:
			out = "16";
			break;
		case SpeedExceeding50:
			out = "15";
			break;
		case VoltageDrop:
			out = "19";
			break;
		case EnterArea:
			out = "17";
			break;
		case NotOwnerRide:
			out = "12";
			break;
		case AreaLevaeByNotOwner:
			out = "13";
			break;
		case OC:
			out = "10";
			break;
		case CarInspection:
			out = "11";
			break;
		case HighTemperature:
			out = "18";
			break;
		case GPSLost:
			out = "21";
			break;
		case VehicleTowing:
			out = "22";
			break;
		case DeviceDisconnected:
			out = "20";
			break;
		}
		return out;
	}
}
