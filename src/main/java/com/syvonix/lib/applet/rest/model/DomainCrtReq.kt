package com.syvonix.lib.applet.rest.model

/**
 * Asks runtime/domain/crt for the organisation's domain certificates; the map goes from domain to
 * the certificate held now.
 */
class DomainCrtReq(val organId: String, val domainCrts: Map<String, ValidateDomainCrtValue>?) : SignedReq()
