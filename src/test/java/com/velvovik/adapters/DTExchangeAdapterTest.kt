/*
 * Checks the adapter's network-level work against the stub SDK: init, versions, privacy and
 * settings updates, and app id verification. The stub's InneractiveAdManager.told map records each
 * value the adapter hands the SDK, by name, so tests compare it with what should have been told.
 * Because the SDK stub and CAS.targetingOptions are global objects, their state is reset before
 * every test. The SDK's own init statuses are tested by calling the adapter's listener method
 * directly.
 */
package com.velvovik.adapters

import com.cleversolutions.ads.android.CAS
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationPrivacy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DTExchangeAdapterTest {
    private val adapter = DTExchangeAdapter().apply { contextService = ContextService(RuntimeEnvironment.getApplication()) }
    /**
     * This is the single map of the stub SDK object, shared by all tests and all adapter
     * instances.
     */
    private val told = InneractiveAdManager.told

    @Before
    fun newSdkAndUser() {
        told.clear()
        CAS.targetingOptions.apply { age = 0; gender = 0 }
    }

    /** What a host does: settings, verification, then init where it passes. */
    private fun init(json: String = """{"appId":"102960"}"""): String? {
        adapter.prepareSettings(MediationInfo(json))
        // The stub answers initialize before returning, so initOutcome is already set when it is
        // read here.
        return adapter.getVerifyError() ?: adapter.run { initMain(); initOutcome }
    }

    @Test
    fun initializesTheNetworkOnce() {
        adapter.userID = "user7"
        adapter.settings.mutedAdSounds = true
        adapter.privacySettings = MediationPrivacy(coppa = true, consentGDPR = false)
        CAS.targetingOptions.apply { age = 30; gender = 2 }

        // Here logLevel is 4 with debug mode off, age 30 and gender 2 reach the SDK as FEMALE, and
        // usPrivacy is told as null because no string was given.
        assertEquals("success", init())
        val expected = mapOf("mediationName" to "CAS", "mediationVersion" to CAS.getSDKVersion(), "muteVideo" to true,
            "logLevel" to 4, "child" to true, "userId" to "user7", "user" to "age 30, gender FEMALE",
            "appId" to "102960", "gdprConsent" to false, "usPrivacy" to null)
        assertEquals(expected, told)

        adapter.settings.mutedAdSounds = false
        // A second initMain, even with mute changed, must leave told as it was: the SDK is not set
        // up again.
        adapter.initMain()
        assertEquals(expected, told)
    }

    @Test
    fun keepsPrivacyAndSettingsCurrent() {
        adapter.privacySettings = MediationPrivacy(consentGDPR = true, consentString = "CS1", usPrivacy = "1YNN")
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        // Privacy changes that come before init must not reach the SDK.
        assertTrue(told.isEmpty())

        init()
        assertEquals(listOf(true, "CS1", "1YNN"), listOf(told["gdprConsent"], told["gdprConsentString"], told["usPrivacy"]))
        adapter.onUserPrivacyChanged(MediationPrivacy())
        // An all-null privacy update keeps the earlier GDPR values but tells usPrivacy null.
        assertEquals(listOf(true, "CS1", null), listOf(told["gdprConsent"], told["gdprConsentString"], told["usPrivacy"]))

        adapter.onMuteAdSoundsChanged(true)
        adapter.onDebugModeChanged(true)
        // With debug on, the log level becomes 3, against 4 at init with debug off.
        assertEquals(listOf(true, 3), listOf(told["muteVideo"], told["logLevel"]))
    }

    @Test
    fun marksAChildAudienceOnlyOnAnExplicitCoppa() {
        val info = MediationInfo("{}")
        CAS.targetingOptions.apply { age = 0; gender = 1 }
        adapter.privacySettings = MediationPrivacy(coppa = false)
        init()
        assertFalse("child" in told)
        // With coppa false nothing marks a child, and age 0 with gender 1 is still passed on, as
        // MALE.
        assertEquals("age 0, gender MALE", told["user"])

        adapter.privacySettings.coppa = true
        adapter.migrateToMediation("AppLovin", 1, info)
        // Migrating to AppLovin must not mark a child even though coppa is now true, while
        // migrating to AdMob must.
        assertFalse("child" in told)
        adapter.migrateToMediation("AdMob", 1, info)
        assertEquals(true, told["child"])
    }

    @Test
    fun reportsVersions() {
        // Expects the SDK version to be reported as the required one, with the adapter version
        // adding a fourth part, .0.
        assertEquals(listOf("8.2.4", "8.2.4", "8.2.4.0"),
            listOf(adapter.getVersionAndVerify(), adapter.getRequiredVersion(), adapter.getAdapterVersion()))
        assertEquals(InneractiveFullscreenAdActivity::class, adapter.getNetworkClass())
    }

    @Test
    fun verifiesTheAppIdBeforeInitAndReportsTheSdksFailures() {
        assertEquals("App Id is empty", init("{}"))
        assertEquals("Invalid App ID. Only numbers required", init("""{"appId":"12a"}"""))
        // An App ID already set wins over the settings.
        assertEquals("Invalid App ID. Only numbers required", init())
        // None of the three calls above reached initMain, so the SDK was told nothing.
        assertTrue(told.isEmpty())

        adapter.appID = "102960"
        // Each SDK status becomes initOutcome text; only INVALID_APP_ID must also show in
        // getVerifyError, and after the later failures that is null again.
        adapter.onFyberMarketplaceInitialized(FyberInitStatus.INVALID_APP_ID)
        assertEquals("Invalid App ID", adapter.initOutcome)
        assertEquals("Invalid App ID", adapter.getVerifyError())
        adapter.onFyberMarketplaceInitialized(FyberInitStatus.FAILED_NO_KITS_DETECTED)
        assertEquals("Required dependencies are not included", adapter.initOutcome)
        adapter.onFyberMarketplaceInitialized(FyberInitStatus.FAILED)
        assertEquals("Failed to connect", adapter.initOutcome)
        assertNull(adapter.getVerifyError())
    }
}
