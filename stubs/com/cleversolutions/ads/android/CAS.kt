// Stand-in for the mediation host's entry point: its version and the user's targeting, which the host sets.
package com.cleversolutions.ads.android

object CAS {
    /** age in years and gender (0 unknown, 1 male, 2 female); 0 where unknown. */
    class TargetingOptions {
        var age = 0
        var gender = 0
    }

    val targetingOptions = TargetingOptions()

    /**
     * Fixed here; the real CAS reports the version of its own SDK.
     */
    fun getSDKVersion() = "1.0.0"
}
