/*
 * Fronts a native crash component that becomes available later through a Deferred. The constructor
 * registers a callback that stores the provided component in an AtomicReference. Until that
 * happens, the queries answer false and getSessionFileProvider returns a shared provider whose
 * getters all return null. openSession does not use that reference: it hands the call to
 * whenAvailable, so the call reaches the component through the provider once the provider is
 * available.
 */
package crash.nativebridge;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import report.CrashReport;
import report.SessionData;

public final class NativeCrashBridge implements NativeComponent {
    /**
     * Stateless fallback, shared by all instances, that is returned while nativeRef is empty.
     */
    private static final SessionFileProvider NO_OP_FILES = new NoOpSessionFiles();
    private final Deferred<NativeComponent> nativeProvider;
    /**
     * Empty until the constructor's callback runs; onNativeAvailable is the only writer.
     */
    private final AtomicReference<NativeComponent> nativeRef = new AtomicReference<>(null);

    private static final class NoOpSessionFiles implements SessionFileProvider {
        @Override
        public File getMinidumpFile() {
            return null;
        }

        @Override
        public File getBinaryImagesFile() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public CrashReport.ApplicationExitInfo getApplicationExitInfo() {
            return null;
        }

        @Override
        public File getSessionFile() {
            return null;
        }

        @Override
        public File getAppFile() {
            return null;
        }

        @Override
        public File getDeviceFile() {
            return null;
        }
    }

    public NativeCrashBridge(final Deferred<NativeComponent> deferred) {
        this.nativeProvider = deferred;
        deferred.whenAvailable(new Deferred.DeferredHandler() {
            @Override
            public final void handle(Provider provider) {
                NativeCrashBridge.this.onNativeAvailable(provider);
            }
        });
    }

    private void onNativeAvailable(Provider<NativeComponent> provider) {
        Logger.getLogger().d("Crashlytics native component now available.");
        // get() is called once here and its result kept, so the query methods read the reference
        // instead of the provider.
        this.nativeRef.set(provider.get());
    }

    private static void openSessionOnNative(String sessionId, String generator, long timestamp, SessionData sessionData, Provider<NativeComponent> provider) {
        // Uses the provider handed to this callback rather than nativeRef, so it does not depend
        // on which whenAvailable callback ran first.
        provider.get().openSession(sessionId, generator, timestamp, sessionData);
    }

    @Override
    public SessionFileProvider getSessionFileProvider(String sessionId) {
        NativeComponent component = this.nativeRef.get();
        return component == null ? NO_OP_FILES : component.getSessionFileProvider(sessionId);
    }

    @Override
    public boolean hasNativeComponent() {
        NativeComponent component = this.nativeRef.get();
        // Returns false both before the component is set and when the component itself reports
        // false.
        return component != null && component.hasNativeComponent();
    }

    @Override
    public boolean hasCrashDataForSession(String sessionId) {
        NativeComponent component = this.nativeRef.get();
        return component != null && component.hasCrashDataForSession(sessionId);
    }

    @Override
    public void openSession(final String sessionId, final String generator, final long timestamp, final SessionData sessionData) {
        // Logged when the call is queued, not when the native session opens.
        Logger.getLogger().i("Deferring native open session: " + sessionId);
        this.nativeProvider.whenAvailable(new Deferred.DeferredHandler() {
            @Override
            public final void handle(Provider provider) {
                NativeCrashBridge.openSessionOnNative(sessionId, generator, timestamp, sessionData, provider);
            }
        });
    }
}
