package com.mivorio.dev540217.app705188;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication
{
	/** Signature permission, declared in the manifest, that a sender of the app's own broadcasts must hold. */
	private static final String BROADCAST_PERMISSION = "com.mivorio.dev540217.app705188.permission.BROADCAST";

	private static Resources resources;
	private static Context appContext;
	private RefWatcher watcher;
	
    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        android.support.multidex.MultiDex.install(this);
    }   

	@Override
	public void onCreate()
	{
		super.onCreate();
		
        watcher = RefWatcher.DISABLED;
        
		// Kept statically so code without a Context can reach resources once onCreate has run.
		resources = getResources();
		appContext = getApplicationContext();
		
		// Reading the holders makes sure the singletons are created at startup
        AppStartup startup = AppStartup.Holder.INSTANCE;
        startup = AppStartup.Holder.INSTANCE;
        startup = AppStartup.Holder.INSTANCE;
        startup = AppStartup.Holder.INSTANCE;
        
        AdManager.initialize();

        AppServices services = AppServices.Holder.INSTANCE;
        services = AppServices.Holder.INSTANCE;
	}

	/**
	 * Registers a receiver of the app's own broadcasts so that other apps cannot send to it: from API 33 it is
	 * not exported, before that a sender must hold BROADCAST_PERMISSION.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, BROADCAST_PERMISSION, null);
		}
	}
}
