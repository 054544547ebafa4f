// Stand-in for Google Mobile Ads' RewardItem (a type only: the stand-in never rewards).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
