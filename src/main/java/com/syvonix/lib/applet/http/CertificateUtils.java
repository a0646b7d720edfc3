/*
 * Parses X.509 certificates, turns certificates into upper-case hex SHA-256 fingerprints, and
 * checks whether a local certificate matches one presented by a server. The two getSha256
 * overloads accept both java.security and javax.security.cert certificates, so isSameCertificate
 * gets fingerprints in the same format from each side. Failures are printed and reported as null
 * rather than thrown. hexToBytes and bytesToHex convert between byte arrays and hex text.
 */
package com.syvonix.lib.applet.http;

import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtils {

    /**
     * Returns null for a null stream or when the factory cannot parse the data; the stream is
     * closed after a successful parse.
     */
    public static X509Certificate parseCertificate(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            if (cf == null) {
                return null;
            }
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
            inputStream.close();
            return cert;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getSha256(Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        // Stays null when the digest algorithm is unavailable or the certificate cannot be
        // encoded.
        String result = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] digest = digester.digest(certificate.getEncoded());
            result = bytesToHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getSha256(javax.security.cert.Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        String result = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] digest = digester.digest(certificate.getEncoded());
            result = bytesToHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A match needs the subject name, the public key's text form and the SHA-256 fingerprint all
     * to agree; a null certificate on either side gives false.
     */
    public static boolean isSameCertificate(X509Certificate localCertificate, javax.security.cert.X509Certificate serverCertificate) {
        if (localCertificate == null) {
            return false;
        }

        if (serverCertificate == null) {
            return false;
        }
        Principal localPrincipal = localCertificate.getSubjectDN();
        String localPrincipalString = localPrincipal != null ? localPrincipal.toString() : null;
        PublicKey localPublicKey = localCertificate.getPublicKey();
        String localPublicKeyString = localPublicKey != null ? localPublicKey.toString() : null;
        String localSha256 = CertificateUtils.getSha256(localCertificate);

        FinAppTrace.d("FinSSLSocketUtil", "localPrincipalString : " + localPrincipalString);
        FinAppTrace.d("FinSSLSocketUtil", "localPublicKeyString : " + localPublicKeyString);
        FinAppTrace.d("FinSSLSocketUtil", "localSha256 : " + localSha256);

        Principal serverPrincipal = serverCertificate.getSubjectDN();
        String serverPrincipalString = serverPrincipal != null ? serverPrincipal.toString() : null;
        PublicKey serverPublicKey = serverCertificate.getPublicKey();
        String serverPublicKeyString = serverPublicKey != null ? serverPublicKey.toString() : null;
        String serverSha256 = CertificateUtils.getSha256(serverCertificate);

        FinAppTrace.d("FinSSLSocketUtil", "serverPrincipalString : " + serverPrincipalString);
        FinAppTrace.d("FinSSLSocketUtil", "serverPublicKeyString : " + serverPublicKeyString);
        FinAppTrace.d("FinSSLSocketUtil", "serverSha256 : " + serverSha256);

        // TextUtils.equals treats two nulls as equal, so a value missing on both sides still
        // counts as matching.
        boolean ret = TextUtils.equals(localPrincipalString, serverPrincipalString)
                && TextUtils.equals(localPublicKeyString, serverPublicKeyString)
                && TextUtils.equals(localSha256, serverSha256);

        return ret;
    }

    /**
     * Reads the text two characters at a time, case-insensitively, so "0aFF" gives {0x0A, 0xFF};
     * an odd trailing character is ignored because the length is halved.
     */
    public static byte[] hexToBytes(String str) {
        char[] e = str.toCharArray();
        byte[] result = new byte[e.length / 2];

        for(int i = 0; i < result.length; ++i) {
            int h = "0123456789ABCDEF".indexOf(Character.toUpperCase(e[2 * i]));
            int l = "0123456789ABCDEF".indexOf(Character.toUpperCase(e[2 * i + 1]));
            // The first character's value becomes the high four bits and the second's the low
            // four; for "FF" that is 15 << 4 | 15 = 255.
            result[i] = (byte)(((byte) h & 255) << 4 | ((byte) l & 255));
        }

        return result;
    }

    /**
     * Produces two upper-case hex digits per byte, so the output is twice the input length and an
     * empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];

        for(int j = 0; j < bytes.length; ++j) {
            // Masking with 255 makes the byte unsigned; without it a byte of -1 shifted right
            // would give an index far past the 16-entry table, while with it 255 yields "FF".
            int v = bytes[j] & 255;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 15];
        }

        return new String(hexChars);
    }

}
