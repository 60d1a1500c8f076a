package com.rendario.galabasesdk.base.splash;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash screens to show, in order.
 */
public class SplashScreenConfig {
    private final List<SplashScreen> splashList = new ArrayList<>();

    public List<SplashScreen> getSplashList() {
        return splashList;
    }
}
