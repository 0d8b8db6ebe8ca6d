package com.velvovik.adapters.exchange

import com.velvovik.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

/**
 * Hands the SDK's request failures and impression payments of banner and fullscreen agents to the host.
 */
internal object AdEvents {

    /**
     * No fill, no connection and timeouts keep their meaning in the host's codes; any other code, or none, is an
     * internal error.
     */
    fun reportRequestFailure(agent: MediationAgent, errorCode: InneractiveErrorCode?) {
        val code = when (errorCode) {
            InneractiveErrorCode.NO_FILL -> 3
            InneractiveErrorCode.CONNECTION_ERROR -> 2
            InneractiveErrorCode.CONNECTION_TIMEOUT, InneractiveErrorCode.LOAD_TIMEOUT -> 4
            else -> 0
        }
        // The enum's name goes out as the message. NO_FILL becomes ("NO_FILL", 3), and a null code
        // becomes (null, 0).
        agent.onAdFailedToLoad(errorCode?.name, code)
    }

    /**
     * The impression's CPM is the payment that waitForPayments waits for.
     */
    fun reportImpression(agent: MediationAgent, data: ImpressionData) {
        agent.onAdRevenuePaid(data.pricing.value)
    }
}
