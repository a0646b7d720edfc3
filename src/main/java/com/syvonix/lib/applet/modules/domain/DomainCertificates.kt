/*
 * Holds per-domain certificates and turns a matching entry into a byte stream. findDomainCrt
 * returns nothing until setDomainCrts has supplied a list. getCrtStream then converts the entry's
 * hex text to bytes.
 */
package com.syvonix.lib.applet.modules.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.http.CertificateUtils
import java.io.ByteArrayInputStream
import java.io.InputStream

class DomainCertificates {

    private var domainCrts: List<DomainCrt>? = null

    fun findDomainCrt(host: String?): DomainCrt? {
        if (host.isNullOrBlank()) {
            return null
        }
        return domainCrts?.firstOrNull {
            it.domain.removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：") == host
        }
    }

    fun getCrtStream(domainCrt: DomainCrt): InputStream? {
        var inputStream: InputStream? = null
        val content = domainCrt.crt
            .replace(" ", "")
            .replace("\n", "")
        // Returns null for blank content or when the hex conversion throws.
        if (!content.isBlank()) {
            try {
                inputStream = ByteArrayInputStream(CertificateUtils.hexToBytes(content))
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }
        return inputStream
    }

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts
    }
}
