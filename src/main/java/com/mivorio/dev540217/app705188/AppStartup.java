/*
 * The private constructor leaves Holder.INSTANCE as the only instance, built once by class
 * initialisation.
 */
package com.mivorio.dev540217.app705188;

/**
 * Start-up singleton, created when MivorioApplication first reads its holder.
 */
final class AppStartup {
	static final class Holder {
		static final AppStartup INSTANCE = new AppStartup();
	}

	private AppStartup() {
	}
}
