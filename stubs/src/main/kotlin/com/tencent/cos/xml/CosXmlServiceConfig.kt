// Stands in for Tencent COS's CosXmlServiceConfig (com.tencent.cos.xml): region and scheme of the service.
package com.tencent.cos.xml

/**
 * Keeps only region, HTTPS and debug; the SDK's config holds more.
 */
class CosXmlServiceConfig(val region: String?, val isHttps: Boolean, val isDebuggable: Boolean) {

    class Builder {
        private var region: String? = null
        private var https = false
        private var debuggable = false

        fun setRegion(region: String): Builder = apply { this.region = region }

        fun isHttps(isHttps: Boolean): Builder = apply { https = isHttps }

        fun setDebuggable(debuggable: Boolean): Builder = apply { this.debuggable = debuggable }

        fun builder(): CosXmlServiceConfig = CosXmlServiceConfig(region, https, debuggable)
    }
}
