package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

import java.util.List;

/**
 * Compile-only stand-in for ksoap2's HttpTransportSE: used only by Comm.SendWebRequestOld, which
 * nothing calls, so it has just the members that let that method compile. There is no SOAP
 * support: call() throws.
 */
public class HttpTransportSE
{
	public HttpTransportSE(String url)
	{
	}

	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
	{
		throw new UnsupportedOperationException("SOAP is not supported by this stand-in");
	}
}
