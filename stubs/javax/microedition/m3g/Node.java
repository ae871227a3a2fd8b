// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public static final int ORIGIN = 145, Y_AXIS = 147;

    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
    }

    /**
     * Does nothing here; M3G rotates the node.
     */
    public void align(Node reference) {
    }
}
