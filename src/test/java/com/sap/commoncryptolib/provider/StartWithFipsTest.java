/*
 * Putting enableFIPS after the directory in the constructor argument turns FIPS mode on. The
 * library reports the same through its FIPS 140-2 property.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartWithFipsTest {

    @Test
    void directoryWithEnableFipsTurnsFipsOn() {
        SAPJCE p = new SAPJCE(System.getProperty("java.library.path") + " enableFIPS");
        assertTrue(p.isFIPS());
        assertEquals("YES", p.getCCLProperty("FIPS 140-2"));
    }
}
