/*
 * Builds the provider from the library directory, registers it, and expects getInstance to return
 * that same object with FIPS off. Property queries must agree with one another, unknown names must
 * give null, and the common services must be present.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class StartWithDirectoryTest {

    @Test
    void startsFromDirectoryAndAnswersProperties() throws Exception {
        SAPJCE p = new SAPJCE(System.getProperty("java.library.path"));
        Security.addProvider(p);
        assertSame(p, SAPJCE.getInstance());
        assertFalse(p.isFIPS());
        Properties props = p.getCCLProperties();
        // PROPERTIES lists property names separated by commas, and each of them must be a key of
        // the full property set.
        for (String name : p.getCCLProperty("PROPERTIES").split(","))
            assertTrue(props.containsKey(name), name);
        assertTrue(p.getCCLProperty("HASH-ALGORITHMS").contains("SHA256"));
        assertNotNull(p.getService("Signature", "SHA256withRSA"));
        assertNotNull(p.getService("MessageDigest", "SHA-1"));
        assertNull(p.getCCLProperty("NO-SUCH-PROPERTY"));
    }
}
