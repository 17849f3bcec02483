package com.g5e.ktales2.android;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
