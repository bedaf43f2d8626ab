package it.galrivex.pos.stores;

/** Lifecycle handler that keeps the last instance made, so a test can read what it was told. */
public class RecordingLifecycleHandler extends LifecycleHandlerSupport {

    /**
     * Set by the constructor, so tests reach the instance a Spring context created. Each new
     * instance replaces it.
     */
    public static RecordingLifecycleHandler last;

    boolean shutdown;

    public RecordingLifecycleHandler() {
        last = this;
    }

    @Override
    public void onShutdown() {
        shutdown = true;
    }
}
