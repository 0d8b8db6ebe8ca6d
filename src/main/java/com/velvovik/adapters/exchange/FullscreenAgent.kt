/*
 * Loads and shows one fullscreen video ad at a time through an SDK ad spot, and serves both
 * interstitial and rewarded placements. requestAd builds the spot and its unit controller and
 * registers this object as the request, events and reward listener. SDK callbacks therefore flow
 * back into MediationAgent hooks such as onAdLoaded, onAdShown and onAdCompleted. showAd needs a
 * ready spot, and disposeAd destroys the spot so later cache checks fail.
 */
package com.velvovik.adapters.exchange

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FullscreenAgent(spotId: String, private val bidToken: String?) :
    MediationAgent(spotId), InneractiveAdSpot.RequestListener,
    InneractiveFullscreenAdEventsListenerWithImpressionData, InneractiveFullScreenAdRewardedListener {

    private var spot: InneractiveAdSpot? = null

    init {
        waitForPayments = true
    }

    override fun requestAd() {
        // The previous spot is destroyed first, so each agent keeps only one spot alive.
        spot?.destroy()
        val contentController = InneractiveFullscreenVideoContentController()
        val unitController = InneractiveFullscreenUnitController()
        unitController.addContentController(contentController)
        unitController.setEventsListener(this)
        unitController.setRewardedListener(this)

        val newSpot = InneractiveAdSpotManager.get().createSpot()
        spot = newSpot
        newSpot.addUnitController(unitController)
        newSpot.setRequestListener(this)
        // A bid token loads that exact ad; without one, the ad is requested by placementId.
        if (bidToken != null)
            newSpot.loadAd(bidToken)
        else
            newSpot.requestAd(InneractiveAdRequest(placementId))
    }

    /**
     * Once disposeAd has set spot to null, this is false whatever the base class reports.
     */
    override fun isAdCached() = super.isAdCached() && spot != null

    override fun showAd(activity: Activity) {
        (spot?.selectedUnitController as? InneractiveFullscreenUnitController)?.let {
            // Both a fullscreen controller and a ready spot are required; in any other case the
            // agent reports not ready instead of showing.
            if (spot?.isReady == true) {
                it.show(activity)
                return
            }
        }
        onAdNotReadyToShow()
    }

    override fun disposeAd() {
        super.disposeAd()
        spot?.let {
            it.destroy()
            spot = null
        }
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        onAdLoaded()
    }

    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
        AdEvents.reportRequestFailure(this, errorCode)
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData) {
        // The creative id is stored before onAdShown and the impression report run.
        creativeIdentifier = data.creativeId
        onAdShown()
        AdEvents.reportImpression(this, data)
    }

    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
        onAdClosed()
    }

    override fun onAdEnteredErrorState(
        adSpot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // A null error becomes the text "null" through Kotlin's nullable toString.
        showFailed(error.toString())
    }

    override fun onAdRewarded(adSpot: InneractiveAdSpot?) {
        onAdCompleted()
    }

    /**
     * The impression callback without data is left empty; the overload with ImpressionData handles
     * impressions.
     */
    override fun onAdImpression(adSpot: InneractiveAdSpot?) {}
    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {}
    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {}
}
