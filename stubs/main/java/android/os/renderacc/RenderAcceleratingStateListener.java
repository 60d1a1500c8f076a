// Stand-in for a device vendor's hidden framework API (render acceleration state callback), for compiling only.
package android.os.renderacc;

public interface RenderAcceleratingStateListener {
    void onStateReport(int event);
}
