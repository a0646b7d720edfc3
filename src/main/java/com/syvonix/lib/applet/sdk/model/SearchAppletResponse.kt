package com.syvonix.lib.applet.sdk.model

import com.syvonix.lib.applet.rest.model.FinStoreApp

/**
 * The applets found, and how many matched in all.
 */
class SearchAppletResponse(val total: Int, val list: List<FinStoreApp>?)
