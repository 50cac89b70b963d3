package org.ksoap2.serialization;

/**
 * Compile-only stand-in for ksoap2's SoapObject: used only by Comm.SendWebRequestOld, which
 * nothing calls, so it has just the members that let that method compile and does nothing.
 */
public class SoapObject
{
	public SoapObject(String namespace, String name)
	{
	}

	public void addProperty(PropertyInfo property)
	{
	}
}
