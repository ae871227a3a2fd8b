// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setImage(Image2D image) {
    }
}
