package com.welderia.smartcenter.testing

import com.welderia.standins.account.AccountServer
import com.welderia.standins.apps.AppsServer
import com.welderia.standins.campaign.CampaignServer
import com.welderia.standins.epg.EpgStandIn
import com.welderia.standins.renderer.RendererStandIn
import com.welderia.standins.tv.TvStandIn

/**
 * Starts the stand-ins from stubs/hosts on 127.0.0.1, once per JVM, and points the app's settings
 * (Java system properties, read where the code names each address) at them.
 */
object StandIns {
    val tv: TvStandIn = TvStandIn().start()
    val apps: AppsServer = AppsServer(0).start()
    val epg: EpgStandIn = EpgStandIn.start(0)
    val campaign = CampaignServer(0)
    val account = AccountServer(0)
    val renderer = RendererStandIn(0)

    init {
        tv.renderer = renderer // the TV's DLNA renderer is part of the TV: its play keys reach it
        System.setProperty("smartcenter.tv.broadcast", "127.0.0.1")
        System.setProperty("smartcenter.tv.multicast", "127.0.0.1")
        System.setProperty("smartcenter.tv.wol", "127.0.0.1:" + tv.wolPort)
        System.setProperty("smartcenter.apps.url", apps.baseUrl())
        System.setProperty("smartcenter.epg.url", epg.baseUrl())
        System.setProperty("smartcenter.campaign.server", campaign.url())
        System.setProperty("smartcenter.account.endpoint", account.endpointUrl())
        System.setProperty("smartcenter.policy.host", account.policyHost())
        System.setProperty("smartcenter.dlna.ssdp", "127.0.0.1:" + renderer.ssdpPort())
    }

    /** Touching the object starts every stand-in and sets the settings. */
    fun start() = this
}
