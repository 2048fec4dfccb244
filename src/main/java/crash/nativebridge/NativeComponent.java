package crash.nativebridge;

import report.SessionData;

/**
 * The native crash component, or NativeCrashBridge standing in for it until it arrives.
 */
public interface NativeComponent {
    SessionFileProvider getSessionFileProvider(String sessionId);

    boolean hasNativeComponent();

    boolean hasCrashDataForSession(String sessionId);

    void openSession(String sessionId, String generator, long timestamp, SessionData sessionData);
}
