package com.weltadex.dash.actclient;

/**
 * Handed to the native engine (ActAPI); the program registers none.
 */
public interface IActEventHandler {
}
