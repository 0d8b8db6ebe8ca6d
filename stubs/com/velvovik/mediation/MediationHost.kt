// Stand-in for the mediation host, which loads the adapter: not the host itself, only the members that the
// adapter calls. It records what the adapter and its agents report, for the host example and the tests to read.
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import org.json.JSONObject
import kotlin.reflect.KClass

/** The app's context, which the host hands to the adapter and to each agent it makes. */
class ContextService(val context: Context)

class AdapterSettings {
    var mutedAdSounds = false
    var debugMode = false
}

/** The network's settings: spot ids are stored by ad format and key, such as "banner_IdMREC". */
class NetworkSettings(json: String) : JSONObject(json) {
    fun bannerId(key: String): String = optString("banner_$key")
    fun interId(key: String): String = optString("inter_$key")
    fun rewardId(key: String): String = optString("reward_$key")
}

class MediationInfo(private val json: String) {
    fun readSettings() = NetworkSettings(json)
}

/** The user's privacy choices; null means unknown. */
class MediationPrivacy(
    var coppa: Boolean? = null,
    var consentGDPR: Boolean? = null,
    var consentString: String? = null,
    var usPrivacy: String? = null
) {
    fun isAppliesCOPPA(network: String) = coppa
    fun hasConsentGDPR(network: String) = consentGDPR
    fun getConsentString(network: String) = consentString
    fun getUSPrivacy(network: String) = usPrivacy
}

abstract class MediationAdapter(val name: String) {
    var appID = ""
    var userID = ""
    val settings = AdapterSettings()
    var privacySettings = MediationPrivacy()
    lateinit var contextService: ContextService

    /** "success" or the error text, once the adapter has answered init. */
    var initOutcome: String? = null

    abstract fun getVersionAndVerify(): String
    abstract fun getRequiredVersion(): String
    abstract fun getAdapterVersion(): String
    abstract fun getNetworkClass(): KClass<*>
    abstract fun prepareSettings(info: MediationInfo)
    abstract fun getVerifyError(): String?
    abstract fun initMain()
    abstract fun onUserPrivacyChanged(privacy: MediationPrivacy)
    abstract fun onMuteAdSoundsChanged(muted: Boolean)
    abstract fun onDebugModeChanged(debug: Boolean)
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent

    open fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {}

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw UnsupportedOperationException("$name does not serve banners of $size")

    fun onInitialized(error: String? = null) {
        initOutcome = error ?: "success"
    }
}

abstract class MediationAgent(val placementId: String) {
    var waitForPayments = false
    var creativeIdentifier: String? = null
    lateinit var contextService: ContextService

    /** What the agent reported, in order. */
    val events = mutableListOf<String>()
    private var cached = false

    abstract fun requestAd()
    open fun isAdCached() = cached
    open fun showAd(activity: Activity) {}
    open fun disposeAd() {
        cached = false
    }

    private fun report(event: String, cachedNow: Boolean = cached) {
        cached = cachedNow
        events += event
    }

    fun onAdLoaded() = report("loaded", true)
    fun onAdFailedToLoad(message: String?, code: Int) = report("failed to load: $code $message", false)
    fun onAdNotReadyToShow() = report("not ready to show")
    fun showFailed(message: String) = report("show failed: $message", false)
    fun onAdShown() = report("shown", false)
    fun onAdClicked() = report("clicked")
    fun onAdClosed() = report("closed")
    fun onAdCompleted() = report("completed")
    fun onAdRevenuePaid(cpm: Double) = report("revenue: $cpm")
}

abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {
    var refreshTimerPause = false
    abstract fun getView(): View?
    fun createLayoutParams() =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
