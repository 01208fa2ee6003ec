/*
 * Starts the provider with initProviderWithFIPS, which finds the library through the library path.
 * The test requires that no instance exists beforehand and that FIPS then stays off. A second
 * start, this time asking for FIPS, must throw ProviderException.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.ProviderException;
import org.junit.jupiter.api.Test;

class StartByNameTest {

    @Test
    void initProviderWithFipsLoadsFromLibraryPathOnce() {
        assertNull(SAPJCE.getInstance());
        SAPJCE.initProviderWithFIPS(false);
        assertNotNull(SAPJCE.getInstance());
        assertFalse(SAPJCE.getInstance().isFIPS());
        assertThrows(ProviderException.class, () -> SAPJCE.initProviderWithFIPS(true));
        assertNotNull(new SAPJCE().getCCLProperty("LIBRARY-VERSION"));
    }
}
