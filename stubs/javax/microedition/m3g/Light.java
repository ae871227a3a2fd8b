// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128, OMNI = 130;

    /**
     * Mode and intensity are dropped, unlike M3G.
     */
    public void setMode(int mode) {
    }

    public void setIntensity(float intensity) {
    }
}
