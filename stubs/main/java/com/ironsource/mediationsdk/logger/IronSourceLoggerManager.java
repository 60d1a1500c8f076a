// Stand-in for IronSource's IronSourceLoggerManager: log levels are only recorded.
package com.ironsource.mediationsdk.logger;

public class IronSourceLoggerManager {
    private static final IronSourceLoggerManager INSTANCE = new IronSourceLoggerManager();

    public static IronSourceLoggerManager getLogger() {
        return INSTANCE;
    }

    public void setLoggerDebugLevel(String loggerName, int level) {
    }
}
