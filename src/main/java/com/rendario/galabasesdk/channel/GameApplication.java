package com.rendario.galabasesdk.channel;

import com.rendario.galabasesdk.base.GalaBaseApplication;

/**
 * Empty subclass: all application behavior comes from GalaBaseApplication.
 */
public class GameApplication extends GalaBaseApplication {
}
