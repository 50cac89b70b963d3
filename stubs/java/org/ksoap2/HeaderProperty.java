package org.ksoap2;

/**
 * Compile-only stand-in for ksoap2's HeaderProperty: used only by Comm.SendWebRequestOld, which
 * nothing calls, so it has just the members that let that method compile.
 */
public class HeaderProperty
{
	public HeaderProperty(String key, String value)
	{
	}
}
