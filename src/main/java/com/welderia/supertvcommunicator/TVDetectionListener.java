package com.welderia.supertvcommunicator;

/** What TVDetector reports, always on the main thread. */
public interface TVDetectionListener {
    void onTvDetectionStarted();

    void onTVFound(TV tv);

    void onTvDetectionStopped(boolean userInitiated);
}
