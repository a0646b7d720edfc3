package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * One [FinStore] for each store server of the config, the first being the default.
 */
internal class FinStores(application: Application, finAppConfig: FinAppConfig) {

    val all: List<FinStore> = finAppConfig.finStoreConfigs.orEmpty().map { FinStore(application, finAppConfig, it) }

    fun getStore(apiServer: String?): FinStore? = all.firstOrNull { it.finStoreConfig.apiServer == apiServer }

    fun getDefaultApiServer(): String = all.firstOrNull()?.finStoreConfig?.apiServer.orEmpty()
}
