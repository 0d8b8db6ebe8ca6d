/*
 * Connects the mediation layer to the Inneractive marketplace SDK: it reads and checks the app id,
 * configures and starts the SDK, then hands out banner, interstitial and rewarded agents that wrap
 * SDK ad spots. initMain pushes mute, debug, COPPA, user id and targeting settings into the SDK
 * before calling initialize with this object as the listener. The SDK answers through
 * onFyberMarketplaceInitialized, whose status is kept in initStatus so getVerifyError can turn it
 * into a message. Privacy updates are ignored until the SDK reports itself initialized.
 */
package com.velvovik.adapters

import android.util.Log
import com.velvovik.adapters.exchange.FullscreenAgent
import com.velvovik.adapters.exchange.FyberBannerAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationPrivacy
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveUserConfig
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus

/**
 * Adapter to work with the FyberMarketplace SDK
 */
class DTExchangeAdapter : MediationAdapter("DTExchange"), OnFyberMarketplaceInitializedListener {

    /**
     * Stays null until initialize has answered; while it is null, getVerifyError falls back to
     * checking appID.
     */
    private var initStatus: FyberInitStatus? = null

    private fun applyCoppaSetting() {
        // Only a result of exactly true marks the audience as a child; false or null leaves the
        // SDK untouched, and nothing here ever clears the flag.
        if (privacySettings.isAppliesCOPPA("DTExchange") == true) {
            InneractiveAdManager.currentAudienceIsAChild()
        }
    }

    override fun getVersionAndVerify(): String {
        return InneractiveAdManager.getVersion()
    }

    override fun getRequiredVersion() = "8.2.4"

    override fun getAdapterVersion() = "8.2.4.0"

    override fun getNetworkClass() = InneractiveFullscreenAdActivity::class

    override fun prepareSettings(info: MediationInfo) {
        // An id that is already set is kept; the settings value is read only when appID is still
        // empty.
        if (appID.isEmpty()) {
            appID = info.readSettings().optString("appId")
        }
    }

    override fun getVerifyError(): String? {
        // SDK statuses take priority over id checks. With initStatus null, an appID of "12a" gives
        // "Invalid App ID. Only numbers required", while "123" gives null.
        return when (initStatus) {
            FyberInitStatus.INVALID_APP_ID -> "Invalid App ID"
            FyberInitStatus.FAILED_NO_KITS_DETECTED -> "Required dependencies are not included"
            else -> when {
                appID.isEmpty() -> "App Id is empty"
                !appID.matches(Regex("[0-9]+")) -> "Invalid App ID. Only numbers required"
                else -> null
            }
        }
    }

    override fun initMain() {
        // When the SDK is already running, finishing at once skips reconfiguring it and avoids a
        // second initialize call.
        if (InneractiveAdManager.wasInitialized()) {
            onInitialized()
            return
        }
        InneractiveAdManager.setMediationName("CAS")
        InneractiveAdManager.setMediationVersion(CAS.getSDKVersion())
        onMuteAdSoundsChanged(settings.mutedAdSounds)
        onDebugModeChanged(settings.debugMode)
        applyCoppaSetting()
        if (userID.isNotEmpty()) {
            InneractiveAdManager.setUserId(userID)
        }

        CAS.targetingOptions.apply {
            val config = InneractiveUserConfig()
            if (InneractiveUserConfig.ageIsValid(age)) {
                config.age = age
            }
            // 0 means the gender is unknown, 1 means male
            if (gender != 0) {
                // Any value other than 0 or 1, such as 2, is sent as FEMALE.
                config.gender = if (gender == 1) InneractiveUserConfig.Gender.MALE else InneractiveUserConfig.Gender.FEMALE
            }
            InneractiveAdManager.setUserParams(config)
        }

        InneractiveAdManager.initialize(contextService.context, appID, this)
    }

    override fun onFyberMarketplaceInitialized(status: FyberInitStatus?) {
        initStatus = status
        when (status) {
            // These two statuses already have messages in getVerifyError, which reads the
            // initStatus set just above.
            FyberInitStatus.INVALID_APP_ID, FyberInitStatus.FAILED_NO_KITS_DETECTED -> {
                onInitialized(getVerifyError())
            }
            FyberInitStatus.FAILED -> onInitialized("Failed to connect")
            else -> {
                // Privacy is pushed here because onUserPrivacyChanged does nothing before the SDK
                // counts as initialized.
                onUserPrivacyChanged(privacySettings)
                onInitialized()
            }
        }
    }

    override fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
        if (network == "AdMob") {
            applyCoppaSetting()
        }
        super.migrateToMediation(network, adType, info)
    }

    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        if (!InneractiveAdManager.wasInitialized()) {
            return
        }
        // The consent flag and consent string are set only when present; the US privacy value is
        // passed on as returned, null included.
        privacy.hasConsentGDPR("DTExchange")?.let {
            InneractiveAdManager.setGdprConsent(it)
        }
        privacy.getConsentString("DTExchange")?.let {
            InneractiveAdManager.setGdprConsentString(it)
        }
        InneractiveAdManager.setUSPrivacyString(privacy.getUSPrivacy("DTExchange"))
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InneractiveAdManager.setMuteVideo(muted)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        if (debug) {
            InneractiveAdManager.setLogLevel(Log.DEBUG)
        } else {
            InneractiveAdManager.setLogLevel(Log.INFO)
        }
    }

    /**
     * Sizes with a height under 50 go to the base class. A medium rectangle reads the IdMREC key,
     * and every other size, such as one 50 tall, reads Id. No bid token is passed, so these agents
     * request by placement.
     */
    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return when {
            size.height < 50 -> super.initBanner(info, size)
            size == AdSize.MEDIUM_RECTANGLE -> FyberBannerAgent(info.readSettings().bannerId("IdMREC"), null)
            else -> FyberBannerAgent(info.readSettings().bannerId("Id"), null)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return FullscreenAgent(info.readSettings().interId("Id"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FullscreenAgent(info.readSettings().rewardId("Id"), null)
    }
}
