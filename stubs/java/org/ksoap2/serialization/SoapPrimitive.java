package org.ksoap2.serialization;

/**
 * Compile-only stand-in for ksoap2's SoapPrimitive: only cast to in Comm.SendWebRequestOld, which
 * nothing calls; never made.
 */
public class SoapPrimitive
{
	private SoapPrimitive()
	{
	}
}
