/*
 * Loads a banner through an SDK ad spot and, once it is loaded, exposes it as a RelativeLayout
 * returned by getView. requestAd creates the spot and an ad view controller that reports to this
 * object. The success callback checks the spot and controller, binds the controller into a new
 * container and only then calls onAdLoaded. Expand and collapse events pause and resume the
 * refresh timer, and disposeAd clears the controller, container and spot together.
 */
package com.velvovik.adapters.exchange

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.velvovik.mediation.MediationBannerAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FyberBannerAgent(spotId: String, private val bidToken: String?) :
    MediationBannerAgent(spotId), InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListenerWithImpressionData {

    /**
     * Holds the view built on a successful load; getView returns it and disposeAd clears it.
     */
    var bannerContainer: ViewGroup? = null
    private var spot: InneractiveAdSpot? = null
    private var unitController: InneractiveAdViewUnitController? = null

    init {
        waitForPayments = true
    }

    /**
     * A new controller and spot are made on every request; the old spot is destroyed first.
     */
    override fun requestAd() {
        spot?.destroy()
        val adController = InneractiveAdViewUnitController().apply {
            setEventsListener(this@FyberBannerAgent)
        }
        unitController = adController
        val newSpot = InneractiveAdSpotManager.get().createSpot()
        newSpot.addUnitController(adController)
        newSpot.setRequestListener(this)
        // A bid token loads that exact ad; otherwise the request goes by placementId.
        if (bidToken != null)
            newSpot.loadAd(bidToken)
        else
            newSpot.requestAd(InneractiveAdRequest(placementId))
        spot = newSpot
    }

    /**
     * This is false once disposeAd has set the spot to null, whatever the base class says.
     */
    override fun isAdCached() = super.isAdCached() && spot != null

    override fun disposeAd() {
        super.disposeAd()
        // With the controller cleared, a success callback that arrives after disposal fails with
        // code 0 instead of binding a view.
        unitController = null
        bannerContainer = null
        spot?.destroy()
        spot = null
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        val controller = unitController
        // Each failure case has its own code: 0 when the spot or controller is missing, and 1001
        // when the spot is not ready.
        if (adSpot == null || controller == null) {
            onAdFailedToLoad("Request successful but ad is null", 0)
            return
        }
        if (!adSpot.isReady) {
            onAdFailedToLoad("Request successful but ad is not ready", 1001)
            return
        }
        // The container gets its layout params before the controller binds the ad view into it.
        RelativeLayout(contextService.context).apply {
            layoutParams = createLayoutParams()
            controller.bindView(this)
            bannerContainer = this
        }
        spot = adSpot
        onAdLoaded()
    }

    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
        AdEvents.reportRequestFailure(this, errorCode)
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData) {
        // Unlike the fullscreen agent, an impression here only records the creative id and reports
        // it; no shown hook is called.
        creativeIdentifier = data.creativeId
        AdEvents.reportImpression(this, data)
    }

    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
        // Refresh stays paused while the ad is expanded and resumes when it collapses.
        refreshTimerPause = true
    }

    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
        refreshTimerPause = false
    }

    override fun onAdEnteredErrorState(
        adSpot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // Display errors are reported as load failures with code 0; a null error gives a null
        // message.
        onAdFailedToLoad(error?.localizedMessage, 0)
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?) {}
    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {}
    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {}
    override fun onAdResized(adSpot: InneractiveAdSpot?) {}

    override fun getView(): View? = bannerContainer
}
