/*
 * SHA-256 digests, as hex strings, expected for the geoip and geosite data files.
 */
package com.ellavex.vpn.vpn

object XrayBuildInfo {
    const val GEOIP_SHA256 = "a322dfb6bfd8987c83453c39582a07771c9deddf9f8f7d2d19c7927ebd5e76c8"
    const val GEOSITE_SHA256 = "a594333d87944b5ce7eed702639630d930a8dff87b1ce9a8321b721e5a5dbd16"
}
