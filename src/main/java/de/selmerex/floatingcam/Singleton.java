package de.selmerex.floatingcam;

/**
 * Holds the flag that asks a stopping WebcamService to start itself again.
 */
public class Singleton {

    private static final Singleton INSTANCE = new Singleton();

    private boolean restart;

    public static Singleton instance() {
        return INSTANCE;
    }

    public synchronized void setRestart(boolean restart) {
        this.restart = restart;
    }

    public synchronized boolean isRestart() {
        return restart;
    }
}
