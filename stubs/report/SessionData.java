package report;

/**
 * Stand-in for the crash-reporting library's session data (a remote service, not rebuilt): a type
 * shell that crash.nativebridge hands on unread.
 */
public final class SessionData {
}
