/*
 * Starts the provider through the static initializer that takes a path, with FIPS requested. The
 * instance must report FIPS mode, and the jar location must be resolvable.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartWithFipsAndPathTest {

    @Test
    void initProviderWithFipsAndLibraryPathStartsInFipsMode() throws Exception {
        SAPJCE.initProviderWithFIPSAndLibraryPath(System.getProperty("java.library.path"), true);
        assertTrue(SAPJCE.getInstance().isFIPS());
        assertNotNull(SAPJCE.getOwnJarLocation());
    }
}
