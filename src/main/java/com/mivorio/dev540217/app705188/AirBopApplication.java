package com.mivorio.dev540217.app705188;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application base: the push service can't be had here, so this is a
 * plain Application that registers for nothing.
 */
public class AirBopApplication extends Application {
}
