package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProviderException;
import org.junit.jupiter.api.Test;

/** On Android the class loads the library by name while it loads itself. */
class StartOnAndroidTest {
    static {
        System.setProperty("java.runtime.name", "Android Runtime");
    }

    @Test
    void libraryLoadedWithTheClassStartsOnceAndRefusesAPath() {
        assertThrows(ProviderException.class,
            () -> SAPJCE.initProviderWithFIPSAndLibraryPath(System.getProperty("java.library.path"), false));
        SAPJCE.initProviderWithFIPS(false);
        assertNotNull(SAPJCE.getInstance());
    }

    @Test
    void libraryThatCannotLoadWithTheClassLeavesTheClassUsable() throws Exception {
        SAPJCE.getInstance();
        URL classes = SAPJCE.class.getProtectionDomain().getCodeSource().getLocation();
        // The library now belongs to this class loader, so another one can't load it.
        try (URLClassLoader other = new URLClassLoader(new URL[] {classes}, null)) {
            assertNotNull(Class.forName(SAPJCE.class.getName(), true, other));
        }
    }
}
