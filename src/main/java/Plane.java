/*
 * Loads the plane model with its propeller. Each update moves the plane forward along negative Z,
 * adds steering drift and random wind, clamps X and Y to a ±100 box, and places the camera and
 * light relative to it. The orientation is rebuilt every update from the heading about Z, then the
 * tilts, the wobble and a fixed 270-degree turn about X. addTurn feeds the heading and the lap
 * counters between updates; update resets those counters whenever no addTurn call came since the
 * previous update, because smoothAngle clears the turning flag each time. create must run before
 * init, since init touches both model groups.
 */
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/**
 * The player plane that flies through the level.
 * Handles loading the M3G model, steering, tilting,
 * banking, propeller animation, and position updates.
 */
public class Plane {

    private Main game;
    private Group planeGroup;
    private Group propGroup;
    /**
     * Multiplier on the wobble in spin; boost adds 13 and each update takes one away until it is
     * back at 1.
     */
    private int boostLevel;
    private float[] position;
    private int steer;
    private float spinAngle;
    private float tiltX;
    private float spinSpeed;
    private float heading;
    private float tiltZ;
    private float tiltY;
    private float headingStart;
    private float turnAccum;
    private int turnCount;
    private int laps;
    private boolean turning;
    private float forwardSpeed;
    private float propAngle;
    /**
     * Sign of the last turn; -1 makes smoothAngle ease toward the lower 45-degree step, any other
     * value toward the upper one.
     */
    private int turnDir;
    private long blinkUntil;
    private int bgType;
    /**
     * 1 with normal controls, -1 otherwise; it mirrors lateral input for both drift and tilt.
     */
    private int sideSign;
    private float driftX;
    private float driftY;
    private int windTimer;
    private float windStrength;
    private float windAngle;
    /**
     * Taken from the scene's layer count; 1 to 3 allow wind changes, and any other value leaves
     * windAngle where it is.
     */
    private int windMode;

    public Plane(final Main game) {
        this.position = new float[3];
        this.game = game;
    }

    /**
     * Resets motion and turn state except laps, and reads speed, wind mode, background type and
     * wind strength from the scene; both groups must already be loaded.
     */
    public final void init() {
        this.propGroup.setOrientation(0.0f, 0.0f, 0.0f, 1.0f);
        this.planeGroup.setScale(0.1f, 0.1f, 0.1f);
        this.planeGroup.setOrientation(270.0f, 1.0f, 0.0f, 0.0f);
        this.planeGroup.setRenderingEnable(true);
        this.position[0] = 0.0f;
        this.position[1] = 0.0f;
        this.position[2] = 0.0f;
        this.planeGroup.setTranslation(0.0f, 0.0f, 0.0f);
        this.spinSpeed = 0.008f;
        this.turnDir = 0;
        final Scene scene = this.game.getScene();
        this.forwardSpeed = scene.getSpeed();
        this.windMode = scene.getLayerCount();
        this.bgType = scene.getBgType();
        this.boostLevel = 1;
        this.steer = 0;
        this.spinAngle = 0.0f;
        this.tiltX = 0.0f;
        this.tiltZ = 0.0f;
        this.heading = 0.0f;
        this.tiltY = 0.0f;
        this.headingStart = 0.0f;
        this.turnAccum = 0.0f;
        this.turnCount = 0;
        this.turning = false;
        this.propAngle = 0.0f;
        this.turnDir = 0;
        this.blinkUntil = 0L;
        this.sideSign = 0;
        this.driftX = 0.0f;
        this.driftY = 0.0f;
        this.windTimer = 0;
        this.windStrength = scene.getDensity();
        this.windAngle = 0.0f;
    }

    public final Group getGroup() {
        return this.planeGroup;
    }

    // --- Math helpers ---

    /**
     * Smoothly interpolates a value toward a target,
     * scaled by delta-time. Very small deltas snap to zero.
     */
    private final float smoothValue(final float current, final float target, final long delta) {
        float diff = target - current;
        if (Math.abs(diff) < 1.0E-5f) {
            diff = 0.0f;
        }
        // Moves 1/(0.15·delta) of the gap per call: at delta 20 the divisor is 3, so going from 0
        // toward 0.9 gives 0.3.
        return current + diff / (0.15f * delta);
    }

    private Group loadModel() {
        Object3D[] load = null;

        try {
            load = Loader.load("/plane.m3g");
        }
        catch (IOException ex) {
            // An IOException is rethrown unchecked with its toString text, so create fails at
            // once.
            throw new RuntimeException(ex.toString());
        }

        final Group planeGroup = (Group)load[0];
        this.propGroup = (Group)load[1];
        this.propGroup.translate(0.0f, 60.0f, 0.0f);
        planeGroup.addChild(this.propGroup);
        return planeGroup;
    }

    /** Sets the time until which the plane blinks. */
    public void setBlinkTime(final long blinkUntil) {
        this.blinkUntil = blinkUntil;
    }

    public Group create() {
        this.planeGroup = this.loadModel();
        this.init();
        return this.planeGroup;
    }

    // --- Animation ---

    /** Wobbles the plane about an axis that slowly turns in the XY plane. */
    private void spin(final long delta) {
        if (Math.abs(this.spinAngle) < 1.0E-5f) {
            this.spinAngle = 0.0f;
        }
        if (Math.abs(this.spinSpeed) < 1.0E-5f) {
            this.spinSpeed = 0.0f;
        }
        // Turns the wobble axis by 0.001 radians per delta unit, wrapping at 2π.
        this.spinAngle = (float)(this.spinAngle + 0.05 * delta / 50.0);
        if (this.spinAngle > 6.283185307179586) {
            this.spinAngle = (float)(this.spinAngle - 6.283185307179586);
        }
        this.tiltX += this.spinSpeed * delta;
        if (this.tiltX > 6.0f) {
            // Reversing spinSpeed past ±6 makes tiltX swing back and forth; at delta 20 it moves
            // 0.16 per update.
            this.spinSpeed = -this.spinSpeed;
        }
        if (this.tiltX < -6.0f) {
            this.spinSpeed = -this.spinSpeed;
        }
        this.planeGroup.postRotate(this.tiltX * this.boostLevel, (float)Math.cos(this.spinAngle), (float)Math.sin(this.spinAngle), 0.0f);
    }

    /**
     * Tilts the plane based on turn and lateral input.
     * When input is neutral, recovers toward level attitude.
     */
    private void tilt(final int turnRate, final int lateralRate, final long delta) {
        if (turnRate == 1 || turnRate == -1) {
            // Input adds 0.04·delta degrees per update (0.8 at delta 20) in its direction, capped
            // at ±40.
            this.tiltZ += 0.02f * turnRate * 2.0f * delta;
            if (Math.abs(this.tiltZ) > 40.0f) {
                if (this.tiltZ < 0.0f) {
                    this.tiltZ = -40.0f;
                }
                else {
                    this.tiltZ = 40.0f;
                }
            }
        }
        else if (this.tiltZ > 1.5f) {
            // Without input the bank falls back at the same rate and snaps to 0 inside ±1.5.
            this.tiltZ -= 0.04f * delta;
        }
        else if (this.tiltZ < -1.5f) {
            this.tiltZ += 0.04f * delta;
        }
        else {
            this.tiltZ = 0.0f;
        }
        this.planeGroup.preRotate(this.tiltZ, 0.0f, 0.0f, -1.0f);
        if (lateralRate == 1 || lateralRate == -1) {
            this.tiltY += 0.02f * lateralRate * 2.0f * delta;
            if (Math.abs(this.tiltY) > 40.0f) {
                if (this.tiltY < 0.0f) {
                    this.tiltY = -40.0f;
                }
                else {
                    this.tiltY = 40.0f;
                }
            }
        }
        else if (this.tiltY > 1.5f) {
            this.tiltY -= 0.04f * delta;
        }
        else if (this.tiltY < -1.5f) {
            this.tiltY += 0.04f * delta;
        }
        else {
            this.tiltY = 0.0f;
        }
        // The tilts are pre-multiplied onto the heading rotation while spin and the final turn are
        // post-multiplied, so reordering these calls in update changes the pose.
        this.planeGroup.preRotate(this.tiltY, 1.0f, 0.0f, 0.0f);
    }

    public void setSteer(final int steer) {
        this.steer = steer;
    }

    // --- Heading ---

    /** Adds a turn amount to the heading and counts each full 360-degree turn. */
    public void addTurn(final float accum) {
        // A sequence starts when the sum is 0; headingStart keeps the heading at that moment.
        if (this.turnAccum == 0.0f) {
            this.headingStart = this.heading;
        }
        this.turnAccum += accum;
        // Four calls of 100 give 100, 200, 300, then 400, which is pulled back to 40 with laps 1
        // and turnCount 1.
        if (Math.abs(this.turnAccum) > 360.0f) {
            if (this.turnCount == 0) {
                this.turnCount = 1;
            }
            if (this.turnAccum < 0.0f) {
                this.turnAccum += 360.0f;
            }
            else {
                this.turnAccum -= 360.0f;
            }
            ++this.laps;
        }
        this.heading += accum;
        if (accum < 0.0) {
            this.turnDir = -1;
        }
        else {
            this.turnDir = 1;
        }
        this.turning = true;
    }

    /** Now and then picks a new random wind angle; higher modes change it more often. */
    private final void updateWind(final long delta) {
        switch (this.windMode) {
            case 1: {
                // Once windTimer runs below zero, nextRandom must exceed 0.97, 0.8 or 0.3 in modes
                // 1 to 3, so higher modes change sooner; the timer then restarts at 2000 plus a
                // random part.
                this.windTimer = (int)(this.windTimer - delta);
                if (this.windTimer < 0 && Main.nextRandom() > 0.97f) {
                    this.windAngle = (float)Main.nextRandom() * 360.0f;
                    this.windTimer = 2000 + (int)(Main.nextRandom() * 5000.0);
                    break;
                }
                break;
            }
            case 2: {
                this.windTimer = (int)(this.windTimer - delta);
                if (this.windTimer < 0 && Main.nextRandom() > 0.8f) {
                    this.windAngle = (float)Main.nextRandom() * 360.0f;
                    this.windTimer = 2000 + (int)(Main.nextRandom() * 5000.0);
                    break;
                }
                break;
            }
            case 3: {
                this.windTimer = (int)(this.windTimer - delta);
                if (this.windTimer < 0 && Main.nextRandom() > 0.3f) {
                    this.windAngle = (float)Main.nextRandom() * 360.0f;
                    this.windTimer = 2000 + (int)(Main.nextRandom() * 5000.0);
                    break;
                }
                break;
            }
        }
    }

    /** Rotates the propeller group around the Y axis. */
    private void rotatePropeller(final long delta) {
        this.propAngle += 0.06f * delta;
        // For non-negative delta propAngle stays in [0, 30); postRotate accumulates on the
        // propeller, adding 15 to under 45 degrees each update.
        this.propAngle %= 30.0f;
        this.propGroup.postRotate(this.propAngle + 15.0f, 0.0f, 1.0f, 0.0f);
    }

    // --- Update ---

    public void update(final long delta) {
        if (this.game.hasNormalControls()) {
            this.sideSign = 1;
        }
        else {
            this.sideSign = -1;
        }
        if (this.boostLevel > 1) {
            --this.boostLevel;
        }
        if (!this.turning) {
            this.resetTurn();
        }
        if (this.blinkUntil > this.game.elapsedTime()) {
            // While the deadline is ahead, visibility flips every update, making the model flash.
            this.planeGroup.setRenderingEnable(!this.planeGroup.isRenderingEnabled());
        }
        else {
            this.planeGroup.setRenderingEnable(true);
        }

        // Rotate propeller
        this.rotatePropeller(delta);

        // Smooth lateral / vertical drift
        this.driftX = this.smoothValue(this.driftX, 0.04f * Main.lateralRate(this.steer) * this.sideSign * delta, delta);
        // driftY follows turn input and later moves X, while driftX follows mirrored lateral input
        // and moves Y.
        this.driftY = this.smoothValue(this.driftY, 0.04f * Main.turnRate(this.steer) * delta, delta);
        if (Math.abs(this.driftX) < 1.0E-5f) {
            this.driftX = 0.0f;
        }
        if (Math.abs(this.driftY) < 1.0E-5f) {
            this.driftY = 0.0f;
        }
        // Drift is cut by 30% each update while a turn sum is pending.
        if (Math.abs(this.turnAccum) > 0.0f) {
            this.driftX *= 0.7f;
            this.driftY *= 0.7f;
        }

        // Random wind direction
        this.updateWind(delta);
        // Wind pushes by windStrength along windAngle every update, independent of delta.
        this.position[0] = (float)(this.position[0] + (this.driftY + this.windStrength * Math.cos(this.windAngle)));
        this.position[1] = (float)(this.position[1] + (this.driftX + this.windStrength * Math.sin(this.windAngle)));

        // On backgrounds 2 and 3 the plane sinks slowly
        if (this.bgType == 2 || this.bgType == 3) {
            this.position[1] += -0.4f;
        }
        // Forward is negative Z, so depth keeps falling; only X and Y are clamped below.
        this.position[2] += -(this.forwardSpeed * delta);

        // Clamp to play area
        if (this.position[0] > 100.0f) {
            this.position[0] = 100.0f;
        }
        else if (this.position[0] < -100.0f) {
            this.position[0] = -100.0f;
        }
        if (this.position[1] > 100.0f) {
            this.position[1] = 100.0f;
        }
        else if (this.position[1] < -100.0f) {
            this.position[1] = -100.0f;
        }
        this.planeGroup.setTranslation(this.position[0], this.position[1], this.position[2]);
        // The camera trails 25 units behind on +Z and 2 above; the light sits 25 ahead and 20
        // above.
        this.game.getCamera().setTranslation(this.position[0], this.position[1] + 2.0f, this.position[2] + 25.0f);
        this.game.getLight().setTranslation(this.position[0], this.position[1] + 20.0f, this.position[2] - 25.0f);
        // smoothAngle wraps the heading into [0, 360] when no turn is pending, and setOrientation
        // then discards the rotations from the last frame.
        this.heading = this.smoothAngle(this.heading);
        this.planeGroup.setOrientation(this.heading, 0.0f, 0.0f, 1.0f);
        this.tilt(Main.turnRate(this.steer), Main.lateralRate(this.steer) * this.sideSign, delta);
        this.spin(delta);
        this.planeGroup.postRotate(270.0f, 1.0f, 0.0f, 0.0f);
    }

    /** Eases the heading angle toward 45-degree steps when no turn is in progress. */
    public float smoothAngle(float angle) {
        if (Math.abs(angle) < 1.0E-5f) {
            angle = 0.0f;
        }
        // While turning, the angle comes back unchanged and only turnDir is set from the Java
        // remainder, which keeps the angle's sign.
        if (this.turning) {
            this.turning = false;
            final float remainder = angle % 45.0f;
            // Near a step, turnDir points back to it: remainder -5 gives 1, remainder 5 gives -1.
            if (remainder > -10.0f && remainder < 10.0f) {
                if (remainder < 0.0f) {
                    this.turnDir = 1;
                }
                else {
                    this.turnDir = -1;
                }
                return angle;
            }
            if (remainder < -35.0f) {
                this.turnDir = -1;
                return angle;
            }
            if (remainder > 35.0f) {
                this.turnDir = 1;
                return angle;
            }
            return angle;
        }
        else {
            float wrapped = angle % 360.0f;
            if (wrapped < 0.0f) {
                wrapped += 360.0f;
            }
            if (Math.abs(wrapped) < 1.0E-5f) {
                wrapped = 0.0f;
            }
            // Nine steps from 0 to 360 cover the wrapped range; the first step not below the angle
            // decides the move.
            for (int i = 0; i < 9; ++i) {
                final float step = i * 45.0f;
                if (wrapped == step) {
                    return wrapped;
                }
                if (wrapped < step) {
                    // Within 10 below a step it moves halfway up, 130 to 132.5; within 10 above
                    // the step before, it moves halfway down, 95 to 92.5.
                    if (wrapped + 10.0f > step) {
                        return wrapped + (step - wrapped) / 2.0f;
                    }
                    if (wrapped - 10.0f < step - 45.0f) {
                        return wrapped + (step - 45.0f - wrapped) / 2.0f;
                    }
                    // Otherwise it moves a quarter of the way toward the turnDir side: 100 goes to
                    // 108.75 with turnDir 1 and to 97.5 with -1.
                    return wrapped + (((this.turnDir == -1) ? (step - 45.0f) : step) - wrapped) / 4.0f;
                }
            }
            return wrapped;
        }
    }

    // --- Accessors ---

    public final float[] getPosition() {
        // Returns the live array, so readers such as Collision see current values and any write
        // moves the plane.
        return this.position;
    }

    public final float getHeading() {
        return this.heading;
    }

    public final int getTurnCount() {
        return this.turnCount;
    }

    public final void setTurnCount(final int turnCount) {
        this.turnCount = turnCount;
    }

    public final int getLaps() {
        return this.laps;
    }

    public final float getDepth() {
        return this.position[2];
    }

    public final void boost() {
        this.boostLevel += 13;
    }

    public final void resetTurn() {
        this.turnAccum = 0.0f;
        this.headingStart = 0.0f;
        this.laps = 0;
        this.turnCount = 0;
    }
}
