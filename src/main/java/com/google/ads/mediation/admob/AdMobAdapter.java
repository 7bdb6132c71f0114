/*
 * Adapts a mediation request into a banner view or an interstitial, holding each kind's listener
 * and ad object in fields a/c and b/d. Each load stores its listener, creates the ad object,
 * attaches a new a or b object to it, and passes it a request built by the private static a from
 * the server parameters, mediation request and extras. a() tears down whichever ad objects exist,
 * d() returns the banner view and e() acts on the interstitial, so each depends on a matching load
 * having run first.
 */
package com.google.ads.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.MediationServerParameters;
import com.google.ads.mediation.NetworkExtras;
import com.google.ads.util.AdUtil;

public class AdMobAdapter implements MediationBannerAdapter, MediationInterstitialAdapter
{
	MediationBannerListener a;
	MediationInterstitialListener b;
	private AdView c;
	private InterstitialAd d;

	public final Class<AdMobAdapterExtras> b() {
		return AdMobAdapterExtras.class;
	}

	public final Class<AdMobAdapterServerParameters> c() {
		return AdMobAdapterServerParameters.class;
	}

	/**
	 * Throws when neither ad object exists, so a call before any load or a second call after
	 * teardown fails; otherwise each existing object is torn down and its field set to null.
	 */
	public final void a() {
		if ((c == null) && (d == null)) {
			throw new IllegalStateException("Adapter has already been destroyed");
		}
		if (c != null) {
			c.b();
			c.a();
			c = null;
		}
		if (d != null) {
			d.b();
			d = null;
		}
	}
	
	public final void a(MediationBannerListener listener, Activity activity, MediationServerParameters serverParameters, AdSize size, MediationAdRequest request, NetworkExtras networkExtras) {
		AdMobAdapterServerParameters adMobParameters = (AdMobAdapterServerParameters) serverParameters;
		AdMobAdapterExtras extras = (AdMobAdapterExtras) networkExtras;
		a = listener;
		
		// The size is replaced only when size.d(), size.c() and extras.b() (or absent extras) are
		// all false; a null result from size.a ends the load with NO_FILL before any view is
		// created, leaving c null.
		if (!size.d() && !size.c() && (extras == null || !extras.b())) {
			size = size.a(AdSize.b, AdSize.d, AdSize.e, AdSize.c, AdSize.f);
			
			if (size == null) {
				listener.a(this, AdRequest.ErrorCode.NO_FILL);
				return;
			}
		}
		String adUnitId = adMobParameters.a;
		c = new com.google.ads.AdView(activity, size, adUnitId);
		c.a(new a());
		c.a(a(activity, adMobParameters, request, extras));
	}
	
	public final void a(MediationInterstitialListener listener, Activity activity, MediationServerParameters serverParameters, MediationAdRequest request, NetworkExtras networkExtras) {
		AdMobAdapterServerParameters adMobParameters = (AdMobAdapterServerParameters) serverParameters;
		AdMobAdapterExtras extras = (AdMobAdapterExtras) networkExtras;
		b = listener;
		String adUnitId = adMobParameters.a;
		d = new com.google.ads.InterstitialAd(activity, adUnitId);
		d.a(new b());
		d.a(a(activity, adMobParameters, request, extras));
	}
	
	private static AdRequest a(Activity activity, AdMobAdapterServerParameters adMobParameters, MediationAdRequest request, AdMobAdapterExtras extras) {
		// The keys below go onto the new extras object constructed from the passed extras; mad_hac
		// is added only when server field b is non-null.
		AdMobAdapterExtras mutatedExtras = new AdMobAdapterExtras(extras);
		
		mutatedExtras.a("_norefresh", "t");
		mutatedExtras.a("gw", Integer.valueOf(1));
		if (adMobParameters.b != null) {
			mutatedExtras.a("mad_hac", adMobParameters.b);
		}
		
		AdRequest adRequest = new AdRequest().a(request.b()).a(request.a()).a(request.c()).a(request.d()).a(mutatedExtras);
		
		if (request.e()) {
			adRequest.a(AdUtil.a((Context) activity));
		}
		return adRequest;
	}
	
	/**
	 * Returns null before a banner load, after the NO_FILL exit, or after a().
	 */
	public final View d() {
		return c;
	}
	
	public final void e() {
		d.a();
	}
}
