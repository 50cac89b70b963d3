package org.ksoap2;

/**
 * Compile-only stand-in for ksoap2's SoapEnvelope: used only by Comm.SendWebRequestOld, which
 * nothing calls, so it has just the members that let that method compile and does nothing.
 */
public class SoapEnvelope
{
	public static final int VER11 = 110;
	public String xsd;

	public SoapEnvelope(int version)
	{
	}
}
