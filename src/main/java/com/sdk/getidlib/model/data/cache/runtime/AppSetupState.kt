/*
 * Holds mutable SDK setup values, such as the host domain and API key that the network code reads
 * at runtime. Private helpers supply the defaults, so construction and reset share them.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.model.entity.ea.Extension

class AppSetupState {
    var GET_ID_SDK_DOMAIN = defaultDomain()
    var API_KEY = defaultApiKey()
    var design = defaultDesign()
    var locale: String? = null
    var sdkVersion: String? = null
    var deviceId: String? = null
    var metadataExtensions: List<Extension>? = null
    var sessionId: String? = null
    var traceId: String? = null
    var platform = "android"

    /**
     * Resets the domain, key, design, session and trace ids, but leaves locale, sdkVersion,
     * deviceId, metadataExtensions and platform as they are.
     */
    fun setDefault() {
        GET_ID_SDK_DOMAIN = defaultDomain()
        API_KEY = defaultApiKey()
        design = defaultDesign()
        sessionId = null
        traceId = null
    }

    private fun defaultDomain(): String {
        return "https://sdk-host.example"
    }

    private fun defaultApiKey(): String {
        return "YOUR_API_KEY"
    }

    private fun defaultDesign(): DesignColorSchema? {
        return null
    }
}
