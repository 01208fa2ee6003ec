package com.sap.commoncryptolib.provider;

import java.security.Security;

/** Registers this provider once per JVM, with the library from java.library.path's directory. */
final class TestProvider {
    static SAPJCE get() {
        if (SAPJCE.getInstance() == null)
            Security.addProvider(new SAPJCE(System.getProperty("java.library.path")));
        return SAPJCE.getInstance();
    }
}
