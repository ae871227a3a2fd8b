// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
// The translation is kept and returned; the other transforms are taken and ignored.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void preRotate(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
