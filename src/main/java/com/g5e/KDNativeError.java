package com.g5e;

/**
 * An error the store providers hand to the engine: 5 while data is pending, 24 for an unknown
 * product, 29 when a purchase could not be finished.
 */
public class KDNativeError extends RuntimeException
{
	public final int code;

	public KDNativeError(int code)
	{
		super("KD error " + code);
		this.code = code;
	}
}
