/*
 * Mutable data holder: package-visible fields, no methods, all defaulting to zero.
 */
package jp.zenbevan.siriuth.touchscreentest;

public class TouchSample {
    int action;
    int pointerId;
    int toolType;
    float x;
    float y;
    float pressure;
    long timeMillis;
}
