package crash.nativebridge;

import java.io.File;

import report.CrashReport;

/**
 * The files the native component keeps for one session; any of them may be null.
 */
public interface SessionFileProvider {
    File getMinidumpFile();

    File getBinaryImagesFile();

    File getMetadataFile();

    CrashReport.ApplicationExitInfo getApplicationExitInfo();

    File getSessionFile();

    File getAppFile();

    File getDeviceFile();
}
