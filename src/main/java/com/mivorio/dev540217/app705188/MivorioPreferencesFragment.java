package com.mivorio.dev540217.app705188;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{	
	/**
	 * The inherited a() is overridden with an empty body and does nothing.
	 */
	@Override
	public final void a()
	{
	}
}
