/*
 * Abstract MivorioActivity base; its subclasses must handle adapter item clicks.
 */
package com.mivorio.dev540217.app705188;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {		
}
