/*
 * Run by TornedexTracking once its 90 second tracking allowance runs out.
 */
package com.tornedex;

/**
 * Called when the free tracking trial has expired
 */
public interface OnTrackingExpired {
    void onTrackingFreeTrialExpired();
}
