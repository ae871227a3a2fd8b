import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

/**
 * A sprite obstacle in world space with hit tests against the plane.
 * The type selects the test: 0 three-level by distance, 5 two-level by distance,
 * 7 depth only, anything else a box turned with the plane's heading.
 */
public class Collision {
    private boolean hit;
    private Sprite3D sprite;
    private boolean inactive;
    private int type;
    private float[] spritePos;

    /**
     * Starts inactive; only bind clears the flag, so an instance with no sprite bound reports
     * inactive.
     */
    public Collision() {
        this.inactive = true;
    }

    // --- Sprite setup ---

    /** Binds a sprite and clears the hit flag. */
    public void attach(final Sprite3D sprite, final int type) {
        this.bind(sprite, type);
        this.hit = false;
    }

    /** Binds a sprite and clears the hit flag. */
    public void attachNear(final Sprite3D sprite, final int type) {
        this.bind(sprite, type);
        this.hit = false;
    }

    /** Binds a sprite and clears the hit flag. */
    public void attachFar(final Sprite3D sprite, final int type) {
        this.bind(sprite, type);
        this.hit = false;
    }

    /** Binds a sprite and clears the hit flag. */
    public void attachCloseRange(final Sprite3D sprite, final int type) {
        this.bind(sprite, type);
        this.hit = false;
    }

    // --- Depth-only collision ---

    /** Hit test on depth only; returns 3 once when the plane passes the sprite. */
    public int checkFlat(final Plane plane) {
        final float[] position = plane.getPosition();
        final float[] spritePos = this.getSpritePos();
        final float dz = position[2] - spritePos[2];
        // A squared depth gap under 25 means within 5 units along z; the hit flag makes each bound
        // sprite report at most once.
        if (dz * dz < 25.0f && !this.hit) {
            this.hit = true;
            return 3;
        }
        return 0;
    }

    // --- Checking ---

    /** Dispatches to the correct collision-check method based on type. */
    public int checkByType(final Plane plane) {
        switch (this.type) {
            case 0: {
                return this.checkTier(plane);
            }
            case 5: {
                return this.checkByRange(plane);
            }
            case 7: {
                return this.checkFlat(plane);
            }
            default: {
                return this.checkRotatedBox(plane);
            }
        }
    }

    /** Hit test by planar distance: 3 when close, 2 when near, 1 when far. */
    public int checkTier(final Plane plane) {
        final float[] position = plane.getPosition();
        final float[] spritePos = this.getSpritePos();
        final float dz = position[2] - spritePos[2];
        // The sprite is marked hit before the distance is measured, so a far pass still uses it
        // up.
        if (dz * dz < 25.0f && !this.hit) {
            this.hit = true;
            final float dx = position[0] - spritePos[0];
            final float dy = position[1] - spritePos[1];
            final float distSq = dx * dx + dy * dy;
            // 225 is 15 squared and 42.25 is 6.5 squared: beyond 15 units in x-y gives 1, beyond
            // 6.5 gives 2, otherwise 3.
            if (distSq > 225.0f) {
                return 1;
            }
            if (distSq > 42.25f) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    /** Hit test by planar distance: 2 when close, 1 otherwise. */
    public int checkByRange(final Plane plane) {
        final float[] position = plane.getPosition();
        final float[] spritePos = this.getSpritePos();
        final float dz = position[2] - spritePos[2];
        if (dz * dz < 25.0f && !this.hit) {
            this.hit = true;
            final float dx = position[0] - spritePos[0];
            final float dy = position[1] - spritePos[1];
            // 42.25 is 6.5 squared, the same near radius that checkTier uses.
            if (dx * dx + dy * dy > 42.25f) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Hit test for a segment turned with the plane's heading: 3 when both ends lie
     * in the inner box, 2 when the middle or an end lies in the outer box, 1 otherwise.
     */
    public int checkRotatedBox(final Plane plane) {
        final int type = this.getType();
        final float[] position = plane.getPosition();
        final float[] spritePos = this.getSpritePos();
        final float dz = position[2] - spritePos[2];
        if (dz * dz < 25.0f && !this.hit) {
            this.hit = true;
            // The extent is halved again below, so each end sits a quarter of 25 from the plane.
            // Example: heading 0 with type 1 gives extentX 12.5 and ends at dx plus or minus 6.25.
            final float halfLength = 25.0f / 2.0f;
            // Degrees to radians, after rotateAngle adds the type's fixed turn. Example: 90
            // degrees gives about 1.571.
            final float radians = (float)(this.rotateAngle(plane.getHeading(), type) * Math.PI * 2.0) / 360.0f;
            final float extentX = (float)Math.cos(radians) * halfLength;
            final float extentY = (float)Math.sin(radians) * halfLength;
            final float halfX = extentX / 2.0f;
            final float negHalfX = -halfX;
            final float halfY = extentY / 2.0f;
            final float negHalfY = -halfY;
            final float x1 = halfX + (position[0] - spritePos[0]);
            final float x2 = negHalfX + (position[0] - spritePos[0]);
            final float y1 = halfY + (position[1] - spritePos[1]);
            final float y2 = negHalfY + (position[1] - spritePos[1]);
            // The inner box spans 10 each way in x and 4 in y; the outer box below spans 12 and 6.
            final boolean x1Inner = -10.0f < x1 && x1 < 10.0f;
            final boolean x2Inner = -10.0f < x2 && x2 < 10.0f;
            final boolean y1Inner = -4.0f < y1 && y1 < 4.0f;
            final boolean y2Inner = -4.0f < y2 && y2 < 4.0f;
            if (x1Inner && x2Inner && y1Inner && y2Inner) {
                return 3;
            }
            // The ends are symmetric about the offset, so the middle is the plain x-y offset to
            // the sprite.
            final float midX = (x1 + x2) / 2.0f;
            final float midY = (y1 + y2) / 2.0f;
            final boolean midXNear = -12.0f < midX && midX < 12.0f;
            final boolean midYNear = -6.0f < midY && midY < 6.0f;
            if (midXNear && midYNear) {
                return 2;
            }
            final boolean x1Near = -12.0f < x1 && x1 < 12.0f;
            final boolean x2Near = -12.0f < x2 && x2 < 12.0f;
            final boolean y1Near = -6.0f < y1 && y1 < 6.0f;
            final boolean y2Near = -6.0f < y2 && y2 < 6.0f;
            if (x1Near && y1Near) {
                return 2;
            }
            if (x1Near && y2Near) {
                return 2;
            }
            if (x2Near && y1Near) {
                return 2;
            }
            if (x2Near && y2Near) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /** Deactivates once the given depth is 30 units past the sprite. */
    public void checkFar(final long delta, final float depth) {
        // The sprite z is negated, so depth must come in with the opposite sign. Example: sprite z
        // of -100 deactivates once depth exceeds 130.
        if (depth > -this.getSpritePos()[2] + 30.0f) {
            this.deactivate();
        }
    }

    /** Deactivates once the given depth is 30 units past the sprite. */
    public void checkNear(final long delta, final float depth) {
        if (depth > -this.getSpritePos()[2] + 30.0f) {
            this.deactivate();
        }
    }

    /** Deactivates once the given depth is 30 units past the sprite. */
    public void checkDistance(final long delta, final float depth) {
        if (depth > -this.getSpritePos()[2] + 30.0f) {
            this.deactivate();
        }
    }

    /** Deactivates once the given depth is 30 units past the sprite. */
    public void checkCloseRange(final long delta, final float depth) {
        if (depth > -this.getSpritePos()[2] + 30.0f) {
            this.deactivate();
        }
    }

    /** Per-frame update dispatcher for the active sprite type. */
    public void check(final long delta, final float depth) {
        // Keeps the same type split as checkByType.
        switch (this.type) {
            case 0: {
                this.checkNear(delta, depth);
                break;
            }
            case 5: {
                this.checkCloseRange(delta, depth);
                break;
            }
            case 7: {
                this.checkDistance(delta, depth);
                break;
            }
            default: {
                this.checkFar(delta, depth);
                break;
            }
        }
    }

    /** Wraps the heading into [0, 360) and adds 45 degrees per shape step above 1. */
    private final float rotateAngle(final float heading, final int shape) {
        // Java % keeps the dividend's sign, so -30 stays -30 here and becomes 330 below.
        float angle = heading % 360.0f;
        if (angle < 0.0f) {
            angle += 360.0f;
        }
        // Shape 1 and any unlisted shape keep the wrapped angle; shapes 2 to 4 can pass 360, up to
        // just under 495, which cos and sin accept.
        switch (shape) {
            case 1: {
                return angle;
            }
            case 2: {
                angle += 45.0f;
                break;
            }
            case 3: {
                angle += 90.0f;
                break;
            }
            case 4: {
                angle += 135.0f;
                break;
            }
        }
        return angle;
    }

    // --- State ---

    public void bind(final Sprite3D sprite, final int type) {
        this.sprite = sprite;
        this.type = type;
        this.inactive = false;
        // The array is reused across binds and holds a snapshot taken at bind time; later moves of
        // the sprite are not seen by the hit tests.
        if (this.spritePos == null) {
            this.spritePos = new float[3];
        }
        // Requires a non-null sprite.
        this.sprite.getTranslation(this.spritePos);
    }

    public void deactivate() {
        // Leaves the hit flag as it is; only the attach methods clear it.
        this.inactive = true;
    }

    public boolean isInactive() {
        return this.inactive;
    }

    public Sprite3D getSprite() {
        return this.sprite;
    }

    public void setSprite(final Sprite3D sprite) {
        this.sprite = sprite;
    }

    public final float[] getSpritePos() {
        // Returns the internal array, not a copy, so writes to it change the hit tests.
        return this.spritePos;
    }

    public void setImage(final Image2D image) {
        // Needs a bound sprite.
        this.sprite.setImage(image);
    }

    public final int getType() {
        return this.type;
    }
}
