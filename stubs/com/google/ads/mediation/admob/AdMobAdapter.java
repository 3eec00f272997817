/*
 * Stand-in for the Mobile Ads SDK's AdMob adapter (not rebuilt here): only named by its class, as
 * the key of the network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
