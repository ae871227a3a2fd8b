// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: only the
// members the game calls, so that it builds and runs in MicroEmulator. Nothing is rendered.
// Reads an uncompressed M3G file holding Header and Group objects and returns its root
// objects, the ones no other object refers to, in file order.
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int HEADER = 0, GROUP = 9;

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        DataInputStream file = new DataInputStream(in);
        byte[] identifier = new byte[IDENTIFIER.length];
        file.readFully(identifier);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (identifier[i] != IDENTIFIER[i]) {
                throw new IOException(name + " is not an M3G file");
            }
        }
        // object index 0 is the null reference
        Vector objects = new Vector();
        objects.addElement(null);
        Vector referenced = new Vector();
        int compression;
        while ((compression = file.read()) != -1) {
            if (compression != 0) {
                throw new IOException("compressed M3G sections are not supported");
            }
            readInt(file);
            byte[] section = new byte[readInt(file)];
            file.readFully(section);
            readInt(file);
            DataInputStream objectsIn = new DataInputStream(new ByteArrayInputStream(section));
            while (objectsIn.available() > 0) {
                int type = objectsIn.readUnsignedByte();
                byte[] data = new byte[readInt(objectsIn)];
                objectsIn.readFully(data);
                if (type == HEADER) {
                    objects.addElement(null);
                } else if (type == GROUP) {
                    objects.addElement(readGroup(new DataInputStream(new ByteArrayInputStream(data)), objects, referenced));
                } else {
                    throw new IOException("M3G object type " + type + " is not supported");
                }
            }
        }
        Vector roots = new Vector();
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.elementAt(i);
            if (object != null && !referenced.contains(object)) {
                roots.addElement(object);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Group readGroup(DataInputStream in, Vector objects, Vector referenced) throws IOException {
        Group group = new Group();
        // Object3D: user id, animation tracks, user parameters
        readInt(in);
        in.skipBytes(4 * readInt(in));
        for (int count = readInt(in); count > 0; count--) {
            readInt(in);
            in.skipBytes(readInt(in));
        }
        // Transformable: component transform, general transform
        if (in.readBoolean()) {
            group.setTranslation(readFloat(in), readFloat(in), readFloat(in));
            in.skipBytes(4 * 7);
        }
        if (in.readBoolean()) {
            in.skipBytes(4 * 16);
        }
        // Node: rendering, picking, alpha factor, scope, alignment
        group.setRenderingEnable(in.readBoolean());
        in.skipBytes(1 + 1 + 4);
        if (in.readBoolean()) {
            in.skipBytes(1 + 1 + 4 + 4);
        }
        for (int count = readInt(in); count > 0; count--) {
            Node child = (Node) objects.elementAt(readInt(in));
            group.addChild(child);
            referenced.addElement(child);
        }
        return group;
    }

    // M3G numbers are little-endian
    private static int readInt(DataInputStream in) throws IOException {
        int value = in.readInt();
        return value >>> 24 | (value >> 8 & 0xFF00) | (value << 8 & 0xFF0000) | value << 24;
    }

    private static float readFloat(DataInputStream in) throws IOException {
        return Float.intBitsToFloat(readInt(in));
    }
}
