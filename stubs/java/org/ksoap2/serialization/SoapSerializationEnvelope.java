package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Compile-only stand-in for ksoap2's SoapSerializationEnvelope: used only by
 * Comm.SendWebRequestOld, which nothing calls, so it has just the members that let that method
 * compile. There is no SOAP support: getResponse() throws.
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void addMapping(String namespace, String name, Class<?> type, Marshal marshal)
	{
	}

	public void setOutputSoapObject(Object soapObject)
	{
	}

	public Object getResponse()
	{
		throw new UnsupportedOperationException("SOAP is not supported by this stand-in");
	}
}
