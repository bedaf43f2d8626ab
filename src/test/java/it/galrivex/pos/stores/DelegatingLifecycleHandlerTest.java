/*
 * Checks DelegatingLifecycleHandler with a delegate that throws on shutdown, placed before a
 * recorder. With failOnError off, the exception is caught and the recorder is still told. With it
 * on, the exception propagates and the later delegate is never reached. JUnit makes a new instance
 * for each test, so each test starts with a fresh recorder.
 */
package it.galrivex.pos.stores;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DelegatingLifecycleHandlerTest {

    private final RecordingLifecycleHandler recorder = new RecordingLifecycleHandler();

    /**
     * The failing delegate comes first, so the recorder's flag shows whether the loop went past
     * the exception.
     */
    private DelegatingLifecycleHandler handler(boolean failOnError) {
        StoreTaskExecutorLifecycleHandler failing = new EmptyLifecycleHandlerSupport() {
            @Override
            public void onShutdown() {
                throw new IllegalStateException("broken handler");
            }
        };
        DelegatingLifecycleHandler handler = new DelegatingLifecycleHandler();
        handler.setDelegates(Arrays.<StoreTaskExecutorLifecycleHandler>asList(failing, recorder));
        handler.setFailOnError(failOnError);
        return handler;
    }

    @Test
    public void aFailingDelegateIsLoggedAndTheOthersAreTold() {
        handler(false).onShutdown();
        assertTrue(recorder.shutdown);
    }

    @Test(expected = RuntimeException.class)
    public void failOnErrorStopsAtTheFailingDelegate() {
        try {
            handler(true).onShutdown();
        } finally {
            // Runs while the exception propagates, checking that the recorder was not reached.
            assertTrue(!recorder.shutdown);
        }
    }
}
