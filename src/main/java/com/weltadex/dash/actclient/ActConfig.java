package com.weltadex.dash.actclient;

/**
 * Engine settings exchanged with ActAPI.setActConfig / getActConfig; the program uses none.
 */
public class ActConfig {
}
