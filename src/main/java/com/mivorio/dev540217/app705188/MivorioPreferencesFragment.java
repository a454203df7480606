package com.mivorio.dev540217.app705188;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{	
	/**
	 * The inherited onCreatePreferences is overridden with an empty body and does nothing.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
