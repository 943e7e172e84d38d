/*
 * Puts a banner into a footer layout and makes the footer visible, and creates interstitials that
 * start loading at once but are shown later only if they have finished loading.
 */
package com.fendanex.utils;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ads
{
	public static void setAds(Activity activity, RelativeLayout footer, String unitId)
	{
		AdView banner = new AdView(activity);
		banner.setAdSize(AdSize.BANNER);
		banner.setAdUnitId(unitId);
		footer.addView(banner);
		// The footer is made visible before the request starts, so its space appears while the
		// banner is still loading.
		footer.setVisibility(View.VISIBLE);
		banner.loadAd(new AdRequest.Builder().build());
	}

	public static InterstitialAd prepareInterstitial(Activity activity, String unitId)
	{
		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(unitId);
		interstitial.loadAd(new AdRequest.Builder().build());
		return interstitial;
	}

	public static void displayInterstitial(InterstitialAd ad)
	{
		// While the ad is loading, or if it failed to load, nothing is shown, so an early call
		// just does nothing.
		if (ad.isLoaded()) ad.show();
	}
}
