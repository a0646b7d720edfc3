package com.syvonix.lib.applet.rest.model

/**
 * The gray-release query for several applets at once.
 */
class GrayAppletVersionBatchReq(
    val appIds: List<String>,
    val grayConfigs: List<GrayAppletVersionConfig>
) : SignedReq()
