/*
 * Checks that two constructor arguments fail to start the provider. A trailing word other than
 * enableFIPS is refused with ProviderException. A directory without the library throws
 * UnsatisfiedLinkError and leaves no instance behind.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.ProviderException;
import org.junit.jupiter.api.Test;

class StartFailuresTest {

    @Test
    void trailingWordOtherThanEnableFipsIsRefused() {
        assertThrows(ProviderException.class, () -> new SAPJCE(System.getProperty("java.library.path") + " fips"));
    }

    @Test
    void directoryWithoutLibraryFailsToStart() {
        assertThrows(UnsatisfiedLinkError.class, () -> new SAPJCE("/nonexistent-directory"));
        assertNull(SAPJCE.getInstance());
    }
}
