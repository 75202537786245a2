package com.weltadex.dash.actclient;

/**
 * Called by the engine when a new release of the app is available.
 */
public interface IActNewReleaseAlertHandler {
    void alertNewRelease(String message, String downloadUrl);
}
