package com.fentario.xpromo;

import android.app.Activity;

public class ActivityG5 extends Activity
{
	// The KD store reaches the running activity through getNative().getActivity()
	public Activity getActivity()
	{
		return this;
	}
}
