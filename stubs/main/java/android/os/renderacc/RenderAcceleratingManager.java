// Stand-in for a device vendor's hidden framework API (render acceleration service "render_accelerating"),
// for compiling only: no such system service exists here, so getSystemService never returns one. Each
// method answers "not supported" (0, or null).
package android.os.renderacc;

import java.util.concurrent.Executor;

public class RenderAcceleratingManager {
    public void addStateListener(Executor executor, RenderAcceleratingStateListener listener) {
    }

    public void removeStateListener(RenderAcceleratingStateListener listener) {
    }

    public int getDeviceCapability() {
        return 0;
    }

    public int isSupportGameFrc() {
        return 0;
    }

    public String getDeviceCommand(String command) {
        return null;
    }

    public void setDeviceCommand(String command) {
    }

    public int getDeviceWorkMode() {
        return 0;
    }

    public int turnOnGameFrc(int type, int step) {
        return -1;
    }

    public int turnOffGameFrc() {
        return -1;
    }

    public int isSupportSuperResolution() {
        return 0;
    }

    public int turnOnSuperResolution() {
        return -1;
    }

    public int turnOffSuperResolution() {
        return -1;
    }
}
