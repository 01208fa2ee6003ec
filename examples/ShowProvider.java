/*
 * Loads the SAPJCE provider from the library directory given as the first argument, or
 * target/native by default, registers it, and prints its CCL properties, FIPS state and every
 * service it offers.
 */
import java.io.File;
import java.security.Provider;
import java.security.Security;

import com.sap.commoncryptolib.provider.SAPJCE;

/**
 * Registers the SAPJCE provider with the library from target/native and prints what it offers.
 */
public class ShowProvider {
    public static void main(String[] args) {
        // A relative directory resolves against the working directory, since the provider is
        // handed an absolute path.
        SAPJCE provider = new SAPJCE(new File(args.length > 0 ? args[0] : "target/native").getAbsolutePath());
        Security.addProvider(provider);
        System.out.println("CCL properties: " + provider.getCCLProperties());
        System.out.println("FIPS: " + provider.isFIPS());
        for (Provider.Service service : provider.getServices())
            System.out.println(service.getType() + "." + service.getAlgorithm() + " -> " + service.getClassName());
    }
}
