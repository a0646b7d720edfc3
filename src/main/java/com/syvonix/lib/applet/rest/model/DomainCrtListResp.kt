package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.DomainCrt

/**
 * The decoded answer of runtime/domain/crt. An entry with an empty crt means the domain has none
 * any more.
 */
class DomainCrtListResp(val domains: List<DomainCrt>?)
