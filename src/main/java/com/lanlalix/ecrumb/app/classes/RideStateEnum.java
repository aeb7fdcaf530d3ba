package com.lanlalix.ecrumb.app.classes;

/**
 * Stored by ordinal under "rideResultFlag", so NOT_STARTED must stay first: 0 is the stored
 * default.
 */
public enum RideStateEnum {
    NOT_STARTED,
    IN_PROGRESS,
    ENDED,
    EXPIRED
}
