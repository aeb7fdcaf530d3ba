/*
 * Declares eight alert kinds, and each constant's ordinal follows its order here.
 */
package com.lanlalix.ecrumb.app.location;

public enum AlertType {
    Normal,
    StationaryAlert,
    Stopped,
    Start,
    Current,
    StoppedByUser,
    Expired,
    ConnectionLost
}
