// Stand-in for the DT Exchange ad network SDK, which needs the network's ad servers: only the members that the
// adapter calls. It keeps what it is told, initializes at once, and fills every request for a spot id with a
// test ad at price 0 whose creative id is that spot id.
package com.fyber.inneractive.sdk.external

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

interface OnFyberMarketplaceInitializedListener {
    enum class FyberInitStatus { SUCCESSFULLY, FAILED_NO_KITS_DETECTED, FAILED, INVALID_APP_ID }

    fun onFyberMarketplaceInitialized(status: FyberInitStatus?)
}

object InneractiveAdManager {
    /** Each value the SDK was given, by name; the app id once initialized. */
    val told = linkedMapOf<String, Any?>()

    fun getVersion() = "8.2.4"
    fun wasInitialized() = "appId" in told

    /**
     * Calls the listener with SUCCESSFULLY before returning and never reports a failure, unlike
     * the real SDK, which reports its status, including INVALID_APP_ID, once initialization has
     * finished.
     */
    fun initialize(context: Context, appId: String, listener: OnFyberMarketplaceInitializedListener) {
        told["appId"] = appId
        listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY)
    }

    fun setMediationName(name: String) = told.set("mediationName", name)
    fun setMediationVersion(version: String) = told.set("mediationVersion", version)
    fun setMuteVideo(muted: Boolean) = told.set("muteVideo", muted)
    fun setLogLevel(level: Int) = told.set("logLevel", level)
    fun currentAudienceIsAChild() = told.set("child", true)
    fun setUserId(id: String) = told.set("userId", id)
    fun setUserParams(config: InneractiveUserConfig) = told.set("user", "age ${config.age}, gender ${config.gender}")
    fun setGdprConsent(consent: Boolean) = told.set("gdprConsent", consent)
    fun setGdprConsentString(consent: String) = told.set("gdprConsentString", consent)
    fun setUSPrivacyString(privacy: String?) = told.set("usPrivacy", privacy)
}

class InneractiveUserConfig {
    enum class Gender { MALE, FEMALE }

    var age = 0
    var gender: Gender? = null

    companion object {
        fun ageIsValid(age: Int) = age in 1..120
    }
}

enum class InneractiveErrorCode { NO_FILL, CONNECTION_ERROR, CONNECTION_TIMEOUT, LOAD_TIMEOUT, INVALID_INPUT }

class InneractiveAdRequest(val spotId: String)

class ImpressionData(val creativeId: String?, val pricing: Pricing) {
    class Pricing(val value: Double)
}

object InneractiveAdSpotManager {
    fun get() = this
    fun createSpot() = InneractiveAdSpot()
}

class InneractiveAdSpot {
    interface RequestListener {
        fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?)
        fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?)
    }

    var isReady = false
        private set
    var selectedUnitController: InneractiveUnitController? = null
        private set
    private var listener: RequestListener? = null
    private var spotId = ""

    fun addUnitController(controller: InneractiveUnitController) {
        controller.spot = this
        selectedUnitController = controller
    }

    fun setRequestListener(listener: RequestListener) {
        this.listener = listener
    }

    /**
     * Answers on the calling thread before returning, unlike the real SDK, which fetches the ad
     * over the network and calls the listener later.
     */
    fun requestAd(request: InneractiveAdRequest) = fill(request.spotId)

    /** A bid token stands for the spot whose bid won. */
    fun loadAd(bidToken: String) = fill(bidToken)

    private fun fill(spotId: String) {
        if (spotId.isEmpty()) {
            listener?.onInneractiveFailedAdRequest(this, InneractiveErrorCode.INVALID_INPUT)
            return
        }
        this.spotId = spotId
        isReady = true
        listener?.onInneractiveSuccessfulAdRequest(this)
    }

    internal fun impression() = ImpressionData(spotId, ImpressionData.Pricing(0.0))

    fun destroy() {
        isReady = false
        selectedUnitController = null
        listener = null
    }
}

/** What both kinds of ad tell their listener. */
interface AdEventsListener {
    fun onAdImpression(adSpot: InneractiveAdSpot?)
    fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData)
    fun onAdClicked(adSpot: InneractiveAdSpot?)
    fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?)
    fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?)
    fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?)
}

interface InneractiveFullscreenAdEventsListenerWithImpressionData : AdEventsListener {
    fun onAdDismissed(adSpot: InneractiveAdSpot?)
}

interface InneractiveFullScreenAdRewardedListener {
    fun onAdRewarded(adSpot: InneractiveAdSpot?)
}

interface InneractiveAdViewEventsListenerWithImpressionData : AdEventsListener {
    fun onAdExpanded(adSpot: InneractiveAdSpot?)
    fun onAdCollapsed(adSpot: InneractiveAdSpot?)
    fun onAdResized(adSpot: InneractiveAdSpot?)
}

open class InneractiveUnitController {
    class AdDisplayError(message: String) : Exception(message)

    internal var spot: InneractiveAdSpot? = null

    internal fun impress(listener: AdEventsListener?) {
        listener?.onAdImpression(spot)
        spot?.let { listener?.onAdImpression(it, it.impression()) }
    }
}

class InneractiveFullscreenVideoContentController

class InneractiveFullscreenUnitController : InneractiveUnitController() {
    private var eventsListener: InneractiveFullscreenAdEventsListenerWithImpressionData? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null

    /**
     * An empty body: the content controller is dropped, whereas the real SDK attaches it to play
     * the fullscreen video.
     */
    fun addContentController(controller: InneractiveFullscreenVideoContentController) {}

    fun setEventsListener(listener: InneractiveFullscreenAdEventsListenerWithImpressionData) {
        eventsListener = listener
    }

    fun setRewardedListener(listener: InneractiveFullScreenAdRewardedListener) {
        rewardedListener = listener
    }

    /** Plays the test ad to its end at once. */
    fun show(activity: Activity) {
        impress(eventsListener)
        rewardedListener?.onAdRewarded(spot)
        eventsListener?.onAdDismissed(spot)
    }
}

class InneractiveAdViewUnitController : InneractiveUnitController() {
    private var eventsListener: InneractiveAdViewEventsListenerWithImpressionData? = null

    fun setEventsListener(listener: InneractiveAdViewEventsListenerWithImpressionData) {
        eventsListener = listener
    }

    /** Puts the test ad into the container; its impression comes when it is first attached to a window. */
    fun bindView(container: ViewGroup) {
        val ad = TextView(container.context).apply { text = "Test ad" }
        ad.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                view.removeOnAttachStateChangeListener(this)
                impress(eventsListener)
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })
        container.addView(ad)
    }
}
