// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void resetLights() {
    }

    public void render(World world) {
    }
}
