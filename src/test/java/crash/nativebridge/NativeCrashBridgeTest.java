/*
 * Checks that NativeCrashBridge, built on a Deferred native component, behaves as if there were
 * none until one is provided, and then forwards queries to it. LateDeferred queues whenAvailable
 * handlers and runs them on provide, answering later registrations at once. FakeNative reports
 * crash data only for "s1" and records each openSession call. The second test shows that a session
 * opened before the component arrives still reaches it, in call order.
 */
package crash.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import report.SessionData;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashBridgeTest {
    /** Keeps the handlers until provide() is called, then answers at once, like a deferred dependency. */
    private static final class LateDeferred implements Deferred<NativeComponent> {
        private final List<DeferredHandler<NativeComponent>> waiting = new ArrayList<>();
        private Provider<NativeComponent> provider;

        @Override
        public void whenAvailable(DeferredHandler<NativeComponent> handler) {
            if (provider != null) {
                handler.handle(provider);
            } else {
                waiting.add(handler);
            }
        }

        void provide(NativeComponent component) {
            // The provider is stored before the queued handlers run, so every whenAvailable call
            // from then on is answered immediately.
            provider = () -> component;
            for (DeferredHandler<NativeComponent> handler : waiting) {
                handler.handle(provider);
            }
        }
    }

    /** A native component with crash data for session "s1" only, recording the sessions opened. */
    private static final class FakeNative implements NativeComponent {
        /**
         * A proxy whose methods all return null; the tests only compare it by identity.
         */
        final SessionFileProvider files = (SessionFileProvider) Proxy.newProxyInstance(
                SessionFileProvider.class.getClassLoader(), new Class<?>[] {SessionFileProvider.class}, (p, m, a) -> null);
        final List<String> opened = new ArrayList<>();

        @Override
        public SessionFileProvider getSessionFileProvider(String sessionId) {
            return files;
        }

        @Override
        public boolean hasNativeComponent() {
            return true;
        }

        @Override
        public boolean hasCrashDataForSession(String sessionId) {
            return sessionId.equals("s1");
        }

        @Override
        public void openSession(String sessionId, String generator, long timestamp, SessionData sessionData) {
            // Each call is recorded as "id generator timestamp" so the order and arguments can be
            // asserted as plain strings.
            opened.add(sessionId + " " + generator + " " + timestamp);
        }
    }

    @Test
    public void answersNothingThereUntilTheComponentArrivesThenHandsQueriesOn() {
        LateDeferred deferred = new LateDeferred();
        NativeCrashBridge bridge = new NativeCrashBridge(deferred);
        // Before provide, the bridge gives back a provider with null minidump and exit info, and
        // it reports no component and no crash data.
        SessionFileProvider none = bridge.getSessionFileProvider("s1");
        assertNull(none.getMinidumpFile());
        assertNull(none.getApplicationExitInfo());
        assertFalse(bridge.hasNativeComponent());
        assertFalse(bridge.hasCrashDataForSession("s1"));

        FakeNative component = new FakeNative();
        deferred.provide(component);
        // After provide, the bridge returns the component's own provider object and forwards the
        // crash-data checks, so "s2" is false.
        assertSame(component.files, bridge.getSessionFileProvider("s1"));
        assertTrue(bridge.hasNativeComponent());
        assertTrue(bridge.hasCrashDataForSession("s1"));
        assertFalse(bridge.hasCrashDataForSession("s2"));
    }

    @Test
    public void openSessionGoesThroughTheDeferredProvider() {
        LateDeferred deferred = new LateDeferred();
        NativeCrashBridge bridge = new NativeCrashBridge(deferred);
        FakeNative component = new FakeNative();
        bridge.openSession("s1", "gen", 5L, new SessionData());
        // Nothing is recorded while the component is still missing.
        assertTrue(component.opened.isEmpty());
        deferred.provide(component);
        bridge.openSession("s2", "gen", 6L, new SessionData());
        // The earlier "s1" call was kept and delivered when the component arrived, ahead of "s2".
        assertEquals(List.of("s1 gen 5", "s2 gen 6"), component.opened);
    }
}
