// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
