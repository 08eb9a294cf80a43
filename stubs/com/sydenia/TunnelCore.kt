// Stand-in for the sing-box tunnel core, which no registry serves: it opens no tunnel.
package com.sydenia

/**
 * start only keeps the config string and stop clears it; nothing else happens.
 */
class TunnelCore {

    private var config: String? = null

    fun start(config: String?) {
        this.config = config
    }

    fun stop() {
        config = null
    }
}
