package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication
{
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
}
