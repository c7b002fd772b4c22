package com.quavifen.util;

import java.util.List;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads fields of certificate distinguished names.
 */
public final class CertUtil {

    private CertUtil() {
    }

    /**
     * @param dn a distinguished name such as "CN=host, O=Org, C=US"
     * @param fieldWithEqual the field with its equal sign, e.g. "CN="
     * @return the value of the first such field in the name, or null when absent or when the name is malformed
     */
    public static String getField(String dn, String fieldWithEqual) {
        String type = fieldWithEqual.endsWith("=")
                ? fieldWithEqual.substring(0, fieldWithEqual.length() - 1) : fieldWithEqual;
        try {
            List<Rdn> rdns = new LdapName(dn).getRdns();
            // LdapName lists the RDNs right to left
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if (rdns.get(i).getType().equalsIgnoreCase(type)) {
                    return rdns.get(i).getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }
}
