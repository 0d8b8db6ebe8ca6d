/*
 * Steps run in the order a host needs: the adapter's context before prepareSettings and init,
 * verification before initMain, and each agent's context before its requestAd. Results go to
 * standard output rather than into assertions, so the run passes whatever the adapter reports.
 */
package com.velvovik.adapters

import android.app.Activity
import com.cleversolutions.ads.AdSize
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does a mediation host's part, loading the adapter and running each of its jobs, and prints what
 * they report. The network's settings come from -Dsettings='{...}', else from the sample below.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = ContextService(RuntimeEnvironment.getApplication())
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun run() {
        val info = MediationInfo(System.getProperty("settings") ?: SAMPLE)
        // Loaded by class name and used only through MediationAdapter, so only the host's abstract
        // members are exercised.
        val adapter = Class.forName("com.velvovik.adapters.DTExchangeAdapter")
            .getDeclaredConstructor().newInstance() as MediationAdapter
        adapter.contextService = app
        adapter.prepareSettings(info)
        val error = adapter.getVerifyError()
        // When verification fails, initMain is skipped and the printed outcome is the verify
        // error.
        if (error == null) adapter.initMain()
        println("init: ${error ?: adapter.initOutcome}")
        println("versions: SDK ${adapter.getVersionAndVerify()}, required ${adapter.getRequiredVersion()}, " +
            "adapter ${adapter.getAdapterVersion()}; network class ${adapter.getNetworkClass().simpleName}")
        println("the SDK was told: ${InneractiveAdManager.told}")

        for (size in listOf(AdSize(320, 50), AdSize.MEDIUM_RECTANGLE)) {
            val banner = adapter.initBanner(info, size)
            banner.contextService = app
            banner.requestAd()
            // The view is set as content only when the banner has one; for the stub, attaching it
            // is what sends the impression.
            banner.getView()?.let { activity.setContentView(it) }
            printAndDispose("banner ${size.width}x${size.height}", banner)
        }
        for ((format, agent) in listOf("interstitial" to adapter.initInterstitial(info), "rewarded" to adapter.initRewarded(info))) {
            agent.contextService = app
            agent.requestAd()
            // Showing right after the request works because the stub fills before requestAd
            // returns.
            agent.showAd(activity)
            printAndDispose(format, agent)
        }
    }

    private fun printAndDispose(format: String, agent: MediationAgent) {
        // Printed before disposeAd, since disposal changes the agent's cached state.
        println("$format, spot '${agent.placementId}': ${agent.events}, creative id ${agent.creativeIdentifier}")
        agent.disposeAd()
    }

    private companion object {
        /**
         * banner_IdMREC is the spot read for the 300x250 size, banner_Id for 320x50.
         */
        const val SAMPLE = """{"appId":"102960","banner_Id":"150942","banner_IdMREC":"150943",""" +
            """"inter_Id":"150946","reward_Id":"150947"}"""
    }
}
