// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (!children.contains(child)) {
            children.addElement(child);
        }
    }

    // Removing a node that is not a child is ignored.
    public void removeChild(Node child) {
        children.removeElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
