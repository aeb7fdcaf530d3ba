package com.lanlalix.ecrumb.app.gps.filter;

/**
 * Selects how incoming GPS points are smoothed before use.
 */
public enum GpsFilterType {
    NoFilter,
    AvgFilter, //points averaged over time individually.
    MovingAverage,
    KalmanFilter,
    KalmanAndAvgFilter, //Points averaged with Kalman smoothing over time individually.
}
