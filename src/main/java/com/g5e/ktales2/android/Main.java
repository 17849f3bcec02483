/*
 * Main activity that loads two native libraries and hands Android lifecycle events on to several
 * static NativeInterface bridges (store, push, games services and com.cfacebook). Each override
 * calls the superclass and then the bridges, except onActivityResult, where the store bridge is
 * asked first.
 */
package com.g5e.ktales2.android;

import android.content.Intent;
import android.os.Bundle;

import com.fentario.xpromo.ActivityG5;
import com.cfacebook.NativeInterface;

public class Main extends ActivityG5
{
    static {
        // The static block runs when the class is first initialized, so both libraries are loaded
        // before any lifecycle method runs.
        System.loadLibrary("xpromo");
        System.loadLibrary("ktales2");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Create the store bridge for this package
        com.fentario.store.NativeInterface.init(this, getPackageName());
        
        NativeInterface.onCreate();
        
        //Update gcm token
        com.fentario.push.NativeInterface.onCreate();
    }
    
    
    public void onStart() 
    {
        super.onStart();
        
        // Update IAP commands queue
        com.fentario.store.NativeInterface.onStart();
    }
    
    public void onResume() 
    {
        super.onResume();
        
        // Update IAP commands queue
        com.fentario.store.NativeInterface.onResume();
        
        // Update GGS commands queue
        com.fentario.cachies.ggs.NativeInterface.onResume();
        
        // Update push tokens
        com.fentario.push.NativeInterface.onResume();
    }
    
    public void onPause()
    {
        super.onPause();
        
        // Update push tokens
        com.fentario.push.NativeInterface.onPause();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Google Store
        if (com.fentario.store.NativeInterface.onActivityResult(requestCode, resultCode, data) == false) {
            // The superclass handler runs only when the store bridge returns false. The next two
            // handlers run whatever the store bridge returns.
            super.onActivityResult(requestCode, resultCode, data);
        }
        
        NativeInterface.onActivityResult(requestCode, resultCode, data);        
        
        // Google Games Services
        com.fentario.cachies.ggs.NativeInterface.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void onDestroy()
    {
        // The store bridge is destroyed before super.onDestroy runs, unlike the other overrides,
        // which call super first.
        com.fentario.store.NativeInterface.destroy();
        
        super.onDestroy();
    }
    
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	
    	// Update push tokens
        com.fentario.push.NativeInterface.onNewIntent(intent);
    }
    
    public void finish() 
    {
        // The Throwable is never thrown. It only prints the current call stack on every finish
        // call, and then finishing goes ahead as usual.
        Throwable e = new Throwable();
        e.printStackTrace();
        
        super.finish();
    }
    
    
}
