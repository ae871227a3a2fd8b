/*
 * Unit-checks the per-type hit codes that Collision.checkByType returns, without the game loop.
 * Each case attaches a sprite at a fixed translation and writes the plane's coordinates into the
 * array from getPosition. It then compares the returned code, and a last case calls check to see
 * when a sprite turns inactive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Sprite3D;

import org.junit.Test;

// Hit rules by sprite type, against a plane placed by hand
public class CollisionTest {
    /**
     * JUnit makes a new instance per test method, so the roll added by addTurn carries over only
     * within aBarGateWantsThePlaneRolledToItsAngle.
     */
    private final Plane plane = new Plane(null);

    /**
     * A fresh Collision is needed wherever an earlier hit would change later results.
     */
    private Collision at(int type, float x, float y, float z) {
        Sprite3D sprite = new Sprite3D(true, null, null);
        sprite.setTranslation(x, y, z);
        Collision collision = new Collision();
        collision.attach(sprite, type);
        return collision;
    }

    private int check(Collision collision, float x, float y, float z) {
        float[] position = plane.getPosition();
        position[0] = x;
        position[1] = y;
        position[2] = z;
        return collision.checkByType(plane);
    }

    @Test
    public void aRingScoresByDistanceFromItsMiddleOnceWhenReached() {
        Collision ring = at(0, 0, 0, -100);
        // Six units in front gives 0, and three off each axis at -98 gives 3. The same ring then
        // gives 0 at -99, so it scores only once.
        assertEquals(0, check(ring, 0, 0, -94));
        assertEquals(3, check(ring, 3, 3, -98));
        assertEquals(0, check(ring, 3, 3, -99));
        // Fresh rings: 10 off on x gives 2, and 10 and 12 off gives 1.
        assertEquals(2, check(at(0, 0, 0, -100), 10, 0, -100));
        assertEquals(1, check(at(0, 0, 0, -100), 10, 12, -100));
    }

    @Test
    public void aStarIsCaughtCloseAndMissedFurther() {
        // The star gives 2 at 4 off on each axis and 1 at 10 off on x.
        assertEquals(2, check(at(5, 10, 10, -100), 14, 14, -102));
        assertEquals(1, check(at(5, 10, 10, -100), 20, 10, -102));
    }

    @Test
    public void theEndMarkerCountsDepthOnly() {
        Collision end = at(7, 0, 0, -100);
        // At -103 the end marker gives 3 even 90 off on both axes.
        assertEquals(3, check(end, 90, -90, -103));
        assertEquals(0, check(end, 0, 0, -100));
    }

    @Test
    public void aBarGateWantsThePlaneRolledToItsAngle() {
        // type 1 lies level, type 3 stands upright until the plane rolls a quarter turn
        assertEquals(3, check(at(1, 0, 0, -100), 0, 0, -100));
        // Unrolled, upright type 3 gives 2 where level type 1 gives 3.
        assertEquals(2, check(at(3, 0, 0, -100), 0, 0, -100));
        plane.addTurn(90);
        assertEquals(3, check(at(3, 0, 0, -100), 0, 0, -100));
        assertEquals(1, check(at(3, 0, 0, -100), 30, 0, -100));
    }

    @Test
    public void aSpriteLeftThirtyUnitsBehindIsFreed() {
        Collision ring = at(0, 0, 0, -100);
        // With 60 as the first argument, 129 leaves the ring active and 131 frees it.
        ring.check(60, 129);
        assertFalse(ring.isInactive());
        ring.check(60, 131);
        assertTrue(ring.isInactive());
    }
}
