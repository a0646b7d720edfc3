package com.syvonix.lib.applet.rest.model

/**
 * list is null when the answer has none, so check it before use.
 */
class GrayAppletVersionBatchResp(val list: List<FinStoreApp>?)
