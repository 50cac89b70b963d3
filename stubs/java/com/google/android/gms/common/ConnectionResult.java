package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: only the SUCCESS code, a compile-time
 * constant because the app uses it as a case label.
 */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
