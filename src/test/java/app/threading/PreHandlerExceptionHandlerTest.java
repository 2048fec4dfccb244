/*
 * Checks that PreHandlerExceptionHandler passes a coroutine exception to a pre-handler only when
 * SDK_INT is 26 or 27. One instance has preHandler injected through reflection, and a second is
 * left to do its own lookup. SDK_INT is then stepped from 25 to 28, and each instance handles one
 * exception per step.
 */
package app.threading;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreHandlerExceptionHandlerTest {
    /**
     * Static, because the handler built by the static preHandler method has no test instance to
     * write to.
     */
    private static final List<String> passed = new ArrayList<>();

    /** Plays Thread.getUncaughtExceptionPreHandler, which the JVM's Thread does not have. */
    public static Thread.UncaughtExceptionHandler preHandler() {
        return (thread, throwable) -> passed.add(throwable.getMessage());
    }

    @Test
    public void passesTheExceptionToThePreHandlerOnApi26And27Only() throws Exception {
        PreHandlerExceptionHandler found = new PreHandlerExceptionHandler();
        // The field takes a Method; preHandler is public and static, so getMethod finds it and it
        // can be called without an instance.
        ReflectionHelpers.setField(found, "_preHandler", getClass().getMethod("preHandler"));
        PreHandlerExceptionHandler notFound = new PreHandlerExceptionHandler();
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int api = 25; api <= 28; api++) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
                found.handleException(EmptyCoroutineContext.INSTANCE, new IllegalStateException("api " + api));
                // here the lookup runs and finds no pre-handler: nothing is passed on
                notFound.handleException(EmptyCoroutineContext.INSTANCE, new IllegalStateException("lookup " + api));
            }
        } finally {
            // Restores the real SDK_INT even if a call throws, because the static field outlives
            // this test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Only the injected instance adds entries, and only at 26 and 27; the instance doing its
        // own lookup adds none.
        assertEquals(List.of("api 26", "api 27"), passed);
    }
}
