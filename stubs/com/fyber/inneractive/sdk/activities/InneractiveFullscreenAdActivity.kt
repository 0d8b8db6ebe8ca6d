// Stand-in for the ad network SDK's fullscreen ad screen: the class that the adapter names as the network's.
package com.fyber.inneractive.sdk.activities

import android.app.Activity

/**
 * Empty here; the SDK's own activity shows its fullscreen ads.
 */
class InneractiveFullscreenAdActivity : Activity()
