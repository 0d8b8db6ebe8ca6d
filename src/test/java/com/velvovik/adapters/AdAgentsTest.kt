/*
 * Drives the adapter's banner, interstitial and rewarded agents against the stub SDK under
 * Robolectric, and checks what each one reports to the host through its recorded events list. Each
 * agent is built from the adapter with a MediationInfo that carries spot ids, then given the app
 * context and asked for an ad by requested(). The stub fills or refuses a request before the call
 * returns, so a test can check a load, show or dispose right after it. Failures and clicks come
 * from calling, directly, the SDK listener interfaces that the agents implement, with spot ids
 * left out or with chosen error codes.
 */
package com.velvovik.adapters

import android.app.Activity
import com.cleversolutions.ads.AdSize
import com.fyber.inneractive.sdk.external.AdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController.AdDisplayError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdAgentsTest {
    private val adapter = DTExchangeAdapter()
    /**
     * Spot ids by format and key, read as banner_Id, banner_IdMREC, inter_Id and reward_Id; there
     * is no appId, since these tests never init the adapter.
     */
    private val info = MediationInfo("""{"banner_Id":"b1","banner_IdMREC":"m1","inter_Id":"i1","reward_Id":"r1"}""")
    /**
     * Carries no spot ids, so each request made with it is refused by the stub with INVALID_INPUT,
     * as the expected events show.
     */
    private val noSpots = MediationInfo("{}")
    /**
     * setup() creates, starts and resumes the activity and makes it visible, so a view set as its
     * content gets attached to a window.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Does the host's part before a load: it gives the agent the app context and then requests; it
     * returns the same agent so that a test can chain on it.
     */
    private fun <T : MediationAgent> T.requested() = apply {
        contextService = ContextService(RuntimeEnvironment.getApplication())
        requestAd()
    }

    @Test
    fun bannerLoadsIntoItsViewAndReportsImpressionAndClick() {
        val banner = adapter.initBanner(info, AdSize(320, 50)).requested()
        assertTrue(banner.isAdCached())
        // Attaching the banner's view to the window is what makes the stub fire its impression,
        // and that gives the revenue entry before the click.
        activity.setContentView(banner.getView())
        (banner as AdEventsListener).onAdClicked(null)
        // The revenue is 0.0 because the stub prices each impression at 0; the creative id equals
        // the spot id b1 because the stub uses the spot id for both.
        assertEquals(listOf("loaded", "revenue: 0.0", "clicked"), banner.events)
        assertEquals("b1", banner.creativeIdentifier)

        banner.disposeAd()
        // Once disposed, the banner hands out no view and no longer counts as cached.
        assertNull(banner.getView())
        assertFalse(banner.isAdCached())
    }

    @Test
    fun bannerSpotFollowsTheSize() {
        assertEquals("m1", adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE).placementId)
        assertThrows(UnsupportedOperationException::class.java) { adapter.initBanner(info, AdSize(320, 49)) }
    }

    @Test
    fun bannerLoadFailuresReachTheHost() {
        val banner = adapter.initBanner(noSpots, AdSize(320, 50)).requested()
        val request = banner as InneractiveAdSpot.RequestListener
        request.onInneractiveSuccessfulAdRequest(InneractiveAdSpotManager.get().createSpot())
        // After the INVALID_INPUT load, a spot the stub never filled must give code 1001 and a
        // null spot code 0, and a display error must arrive as a load failure that carries its
        // message.
        request.onInneractiveSuccessfulAdRequest(null)
        (banner as AdEventsListener).onAdEnteredErrorState(null, AdDisplayError("broken"))
        assertEquals(listOf("failed to load: 0 INVALID_INPUT", "failed to load: 1001 Request successful but ad is not ready",
            "failed to load: 0 Request successful but ad is null", "failed to load: 0 broken"), banner.events)
        assertNull(banner.getView())
    }

    @Test
    fun expandingPausesTheBannerRefreshUntilCollapse() {
        val banner = adapter.initBanner(info, AdSize(320, 50))
        val events = banner as InneractiveAdViewEventsListenerWithImpressionData
        // The banner is never requested here: expanding alone must set the host's
        // refreshTimerPause and collapsing must clear it.
        events.onAdExpanded(null)
        assertTrue(banner.refreshTimerPause)
        events.onAdCollapsed(null)
        assertFalse(banner.refreshTimerPause)
    }

    @Test
    fun interstitialShowsAndIsDisposed() {
        val ad = adapter.initInterstitial(info).requested()
        assertTrue(ad.isAdCached())
        // The stub plays the whole ad inside showAd, so shown, the impression's revenue, completed
        // and closed are all recorded before the click is fed in.
        ad.showAd(activity)
        (ad as AdEventsListener).onAdClicked(null)
        assertEquals(listOf("loaded", "shown", "revenue: 0.0", "completed", "closed", "clicked"), ad.events)
        assertEquals("i1", ad.creativeIdentifier)

        ad.disposeAd()
        assertFalse(ad.isAdCached())
        // Showing after disposal must report not ready rather than show.
        ad.showAd(activity)
        assertEquals("not ready to show", ad.events.last())
    }

    @Test
    fun rewardedCompletesWhenShown() {
        val ad = adapter.initRewarded(info).requested()
        ad.showAd(activity)
        assertEquals(listOf("loaded", "shown", "revenue: 0.0", "completed", "closed"), ad.events)
        assertEquals("r1", ad.creativeIdentifier)
    }

    @Test
    fun fullscreenShowsNothingUnlessReadyAndReportsDisplayErrors() {
        val ad = adapter.initInterstitial(noSpots)
        // The first show comes before any request, the second after a request refused for lack of
        // a spot id; both must give not ready.
        ad.showAd(activity)
        ad.requested().showAd(activity)
        val error = AdDisplayError("broken")
        (ad as AdEventsListener).onAdEnteredErrorState(null, error)
        // A display error with no error object must still be reported, as "show failed: null".
        ad.onAdEnteredErrorState(null, null)
        assertEquals(listOf("not ready to show", "failed to load: 0 INVALID_INPUT", "not ready to show",
            "show failed: $error", "show failed: null"), ad.events)
    }

    @Test
    fun requestFailuresKeepTheirMeaningInTheHostsCodes() {
        val ad = adapter.initRewarded(info)
        val codes = listOf(InneractiveErrorCode.NO_FILL, InneractiveErrorCode.CONNECTION_ERROR,
            InneractiveErrorCode.CONNECTION_TIMEOUT, InneractiveErrorCode.LOAD_TIMEOUT, null)
        // Traces AdEvents.reportRequestFailure: NO_FILL gives 3, CONNECTION_ERROR 2 and both
        // timeouts 4, while null falls to 0 and its message is the text null, because
        // errorCode?.name is null.
        codes.forEach { (ad as InneractiveAdSpot.RequestListener).onInneractiveFailedAdRequest(null, it) }
        assertEquals(listOf("failed to load: 3 NO_FILL", "failed to load: 2 CONNECTION_ERROR", "failed to load: 4 CONNECTION_TIMEOUT",
            "failed to load: 4 LOAD_TIMEOUT", "failed to load: 0 null"), ad.events)
    }
}
