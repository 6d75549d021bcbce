/*
 * Keeps at most one AccountCertification per integer id in a process-wide map, and every static
 * method here is synchronized on the class. A read hands back a new AccountCertification built
 * from id, phone number and token with a null last argument. Removal deletes the entry only when
 * that rebuilt copy equals the certification passed in.
 */
package com.xiaomi.phonenum.data;

import java.util.HashMap;
import java.util.Map;

public abstract class CertificationStore {
    public final static Map certifications = new HashMap();

    public synchronized static AccountCertification getCertification(int uid) {
        AccountCertification cert = (AccountCertification) certifications.get(Integer.valueOf(uid));
        if (cert == null) {
            return null;
        }
        // hand out a copy so callers cannot modify the stored entry
        return new AccountCertification(cert.id, cert.phoneNumber, cert.token, null);
    }

    public synchronized static void saveCertification(AccountCertification certification) {
        // Replaces any earlier entry with the same id.
        certifications.put(Integer.valueOf(certification.id), certification);
    }

    public synchronized static void removeCertification(AccountCertification certification) {
        AccountCertification cert = getCertification(certification.id);
        if (cert == null) {
            return;
        }
        // Compares the rebuilt copy, not the stored object, so the outcome rests on
        // AccountCertification.equals and its handling of the null last argument.
        if (cert.equals(certification)) {
            certifications.remove(Integer.valueOf(certification.id));
        }
    }
}
