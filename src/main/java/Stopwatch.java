// Pausable millisecond timer; reads a parent timer instead of the system clock when one is given.
final class Stopwatch
{
    private int elapsed;
    private long pausedTotal;
    private long pauseTime;
    private long startTime;
    // Zero means stopped. One means running. Two means paused.
    private int state;
    private Stopwatch parent;

    Stopwatch(Stopwatch parentWatch)
    {
        state = 0;
        parent = parentWatch;
    }

    final int getElapsed() {
        return elapsed;
    }

    final void resume() {
        // Resuming while already running only refreshes elapsed.
        final long now = now();
        switch (state) {
            case 0: {
                startTime = now;
                break;
            }
            case 2: {
                // Each pause length is added here and subtracted in update.
                pausedTotal += now - pauseTime;
                break;
            }
        }
        state = 1;
        update();
    }

    final void pause() {
        // Updated first so elapsed freezes at the moment of pausing.
        update();
        pauseTime = now();
        state = 2;
    }

    final void reset() {
        elapsed = 0;
        pauseTime = 0L;
        startTime = 0L;
        pausedTotal = 0L;
        state = 0;
    }

    final void update() {
        if (state == 1) {
            // The int cast wraps after about 24.8 days of running time.
            elapsed = (int)(now() - startTime - pausedTotal);
        }
    }

    private final long now() {
        if (parent == null) {
            return System.currentTimeMillis();
        }
        // A child moves only when its parent's elapsed moves, so it stops while the parent is
        // paused.
        return parent.getElapsed();
    }
}
