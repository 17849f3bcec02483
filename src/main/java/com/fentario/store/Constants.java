/*
 * Holds the outcome states of store purchases and restores as two enums.
 */
package com.fentario.store;

public class Constants
{
	public enum PurchaseState
	{
		COMPLETE, PURCHASED, CANCELED, REFUNDED, FAILED
	}

	public enum RestoreState
	{
		COMPLETE, ABORTED, ERROR
	}
}
