/*
 * Class initialisation of Holder runs once, so INSTANCE is built exactly once without locking.
 */
package com.mivorio.dev540217.app705188;

/**
 * Services singleton, created when MivorioApplication first reads its holder.
 */
final class AppServices {
	static final class Holder {
		static final AppServices INSTANCE = new AppServices();
	}

	private AppServices() {
	}
}
