// Stand-in for the mediation host's banner size: only what the adapter reads.
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int) {
    companion object {
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
