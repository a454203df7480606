package com.mivorio.dev540217.app705188;

/**
 * Base of the top-level screen: a MivorioActivity with no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
