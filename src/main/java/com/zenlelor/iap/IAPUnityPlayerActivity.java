/*
 * Loads the NwIAP native library and hands each lifecycle event and activity result of this Unity
 * player activity on to IAPManager. Each handler calls the superclass first, except
 * onActivityResult, which calls IAPManager first.
 */
package com.zenlelor.iap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class IAPUnityPlayerActivity extends UnityPlayerActivity {
	static{
		// Runs once when the class is initialized, so the library is loaded before onCreate or any
		// forwarded call.
		System.loadLibrary("NwIAP");
	}
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	Log.d("IAPUnityPlayerActivity","onCreate called!");
    	// Native callbacks are switched on before IAPManager.onCreate runs, so that call starts
    	// with them enabled.
    	IAPManager.setNativeEnabled(true);
        IAPManager.onCreate( this );
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		IAPManager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IAPManager.onResume();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.d("IAPUnityPlayerActivity","onActivityResult("+requestCode+","+resultCode+","+data);
    	// IAPManager receives the result before the Unity activity's own handling.
    	IAPManager.onActivityResult( requestCode, resultCode, data );
    	super.onActivityResult( requestCode, resultCode, data );
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		IAPManager.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		IAPManager.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		IAPManager.onDestroy();		
	}
}
