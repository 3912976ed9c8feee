/*
 * Keeps the thank-you configuration in a shared ThankYouState. Whichever caller writes last
 * decides what later reads return.
 */
package com.sdk.getidlib.model.data.repository.thank_you

import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import com.sdk.getidlib.model.data.cache.runtime.ThankYouState

class ThankYouRepositoryImpl(private val thankYouState: ThankYouState) : ThankYouRepository {

    override fun configThankYouState(thankYouConfig: ThankYouConfig) {
        thankYouState.thankYouConfig = thankYouConfig
    }

    /**
     * The getter runs on every access, so it returns the current value in thankYouState, not one
     * captured at construction.
     */
    override val configThankYouState: ThankYouConfig get() {
        return thankYouState.thankYouConfig
    }

}
