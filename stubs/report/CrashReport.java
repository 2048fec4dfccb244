package report;

/**
 * Stand-in for the crash-reporting library's report model (a remote service, not rebuilt): only
 * the nested type that crash.nativebridge names.
 */
public final class CrashReport {
    public static final class ApplicationExitInfo {
    }
}
