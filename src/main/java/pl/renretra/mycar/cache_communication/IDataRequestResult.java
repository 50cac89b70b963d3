/*
 * Callback supplying the UI activity and receiving each completed DataRequest.
 */
package pl.renretra.mycar.cache_communication;

import android.app.Activity;

public interface IDataRequestResult {
	
	void DataRequestResult(DataRequest dr);
	
	Activity GetActivity();
}
