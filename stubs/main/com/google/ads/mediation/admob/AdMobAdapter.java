// Stand-in for Google Mobile Ads' AdMobAdapter: only the class the
// app names as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
