/*
 * Stand-in for Amazon's IAP v2 SDK (com.amazon.device.iap): only the members that this app calls.
 * See PurchasingService for how it answers.
 */
package com.amazon.device.iap.model;

// This stand-in is never asked for user data, so no such response is made.
public class UserDataResponse
{
}
