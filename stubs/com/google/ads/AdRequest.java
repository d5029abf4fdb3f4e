/*
 * Stand-in for the ad service's request (the ad service is not rebuilt here).
 * It carries nothing; AdView.loadAd ignores it.
 */
package com.google.ads;

public class AdRequest {
}
