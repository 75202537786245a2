package com.weltadex.dash.actclient;

/**
 * Called by the engine with a message for the user.
 */
public interface IActGenericAlertHandler {
    void showAlert(String msg);
}
