/*
 * Builds, once at class load, a registry of the prime-field elliptic curves the native library
 * reports, then resolves JCA parameter specs, names, OIDs, encoded OIDs and field sizes to those
 * registered curves. The static block reads each curve's parameters from its CCLAlgParamKeyPair
 * properties and hands them to add, which fills all three collections. The getGenSpec overloads
 * search that registry, and the getSpec overloads unwrap the SupportedCurveSpec held by the
 * gen-spec they find. Failed lookups throw InvalidParameterSpecException rather than return null.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The SupportedCurves class provides a list of supported elliptic curves with
 * ECParameterSpecs and allows to retrieve the elliptic curve parameters from
 * array of bytes or String representation of OID.
 */

class SupportedCurves {

    /**
     * Keys are the OID string and every name of a curve; a later put for the same key replaces the
     * earlier entry, so a name shared by two curves resolves to the one registered last.
     */
    protected static Map<String, SupportedCurveGenSpec> mapByName;
    /**
     * Kept in registration order, which decides which curve wins in the scans by equality, encoded
     * OID and field size.
     */
    protected static Vector<SupportedCurveSpec>         allSpecs;
    protected static Vector<SupportedCurveGenSpec>      allGenSpecs;

    static {
        mapByName   = new HashMap<String, SupportedCurveGenSpec>();
        allGenSpecs = new Vector<SupportedCurveGenSpec>();
        allSpecs    = new Vector<SupportedCurveSpec>();

            /*
             * Add all Elliptic Curves
             */
        for (String curve : CCL.getEcCurves()) {
            try {
                // A curve the library cannot create throws InvalidAlgorithmParameterException and
                // is skipped by the catch below, so the registry can hold fewer curves than the
                // list names.
                CCLAlgParamKeyPair algParamKeyPair = CCLAlgParamKeyPair.create("EC-" + curve);

                String fieldType = algParamKeyPair.getStringProperty("ec.curve.field.type");
                // Only prime fields are kept because add builds an ECFieldFp; a missing field type
                // property also skips the curve.
                if (fieldType != null && fieldType.equals("prime")) {
                // Use curves only when supported by field type
                    int        h          = algParamKeyPair.getIntProperty("ec.cofactor");
                    BigInteger n          = algParamKeyPair.getBigIntegerProperty("ec.order");
                    BigInteger gx         = algParamKeyPair.getBigIntegerProperty("ec.generator.x");
                    BigInteger gy         = algParamKeyPair.getBigIntegerProperty("ec.generator.y");
                    BigInteger p          = algParamKeyPair.getBigIntegerProperty("ec.curve.field.prime");
                    BigInteger a          = algParamKeyPair.getBigIntegerProperty("ec.curve.a");
                    BigInteger b          = algParamKeyPair.getBigIntegerProperty("ec.curve.b");
                    String     oid        = algParamKeyPair.getStringProperty("ec.oid");
                    byte[]     oidEncoded = algParamKeyPair.getBinaryProperty("ec.oid.encoded");
    
                    String aliases = algParamKeyPair.getStringProperty("ec.aliases");
                    // The first entry is the primary name given to SupportedCurveSpec; a curve
                    // listed as X is also registered as "NIST X", and the aliases property is
                    // added as one whole string that a lookup must match exactly.
                    Vector<String> names = new Vector<String>();
                    names.add(curve);
                    names.add("NIST " + curve);
                    names.add(aliases);
    
                    add(
                        oid, oidEncoded, names,
                        p, a, b, gx, gy, n, h, algParamKeyPair);
                }
            } catch (InvalidAlgorithmParameterException x) {
                // Skip unknown curve
            }
        }
    }

    /**
     * Turns the raw integers into java.security.spec objects and registers one curve under its OID
     * and every name; callers must put the primary name first in names.
     */
    private static void add(
        String oid, byte[] oidEncoded, Vector<String> names,
        BigInteger p, BigInteger a, BigInteger b,
        BigInteger gx, BigInteger gy, BigInteger n, int h,
        CCLAlgParamKeyPair algParamKeyPair) {

        ECFieldFp       fp    = new ECFieldFp(p);
        EllipticCurve   ec    = new EllipticCurve(fp, a, b);
        ECPoint         g     = new ECPoint(gx, gy);

        SupportedCurveSpec      spec    = new SupportedCurveSpec(ec, g, n, h, names.get(0), oid, oidEncoded, algParamKeyPair);

        allSpecs.add(spec);

        final SupportedCurveGenSpec theSpecAdapter = new SupportedCurveGenSpec(oid, spec);
        allGenSpecs.add(theSpecAdapter);
        mapByName.put(oid, theSpecAdapter);
    
        for (String name : names) {
            mapByName.put(name, theSpecAdapter);
        }
    }

    /**
     * Dispatches on the runtime type; a null argument passes none of the instanceof tests and
     * throws NullPointerException at getClass.
     */
    public static SupportedCurveGenSpec getGenSpec(AlgorithmParameterSpec params) throws InvalidParameterSpecException {
        if (params instanceof ECGenParameterSpec)
            return getGenSpec((ECGenParameterSpec) params);
        else if (params instanceof ECParameterSpec)
            return getGenSpec((ECParameterSpec) params);
        else if (params.getClass().getName().equals("sun.security.util.ECKeySizeParameterSpec")) {
            Logger.getGlobal().warning("Conflict with SunEC provider, please move the SAPJCE behind the SunEC provider.");
            throw new InvalidParameterSpecException("Conflict with SunEC provider, please move the SAPJCE behind the SunEC provider.");
        } else
            throw new InvalidParameterSpecException();
    }

    public static SupportedCurveGenSpec getGenSpec(ECGenParameterSpec params) throws InvalidParameterSpecException {
        // An argument that is already a registered adapter is returned as is, without a map
        // lookup.
        if (params instanceof SupportedCurveGenSpec) {
            return (SupportedCurveGenSpec)params;
        } else {
            String curveName = params.getName();

            if (! mapByName.containsKey(curveName))
                throw new InvalidParameterSpecException("A curve with name '" + curveName + "' is not supported");
            return mapByName.get(curveName);
        }
    }

    public static SupportedCurveGenSpec getGenSpec(String name) throws InvalidParameterSpecException {
        if (! mapByName.containsKey(name))
            throw new InvalidParameterSpecException("A curve with name '" + name + "' is not supported");
        return mapByName.get(name);
    }

    /**
     * A SupportedCurveSpec is resolved through its OID; any other ECParameterSpec is compared with
     * SupportedCurveSpec.equals against each registered spec, and the first match wins.
     */
    public static SupportedCurveGenSpec getGenSpec(ECParameterSpec params) throws InvalidParameterSpecException {
        if (params instanceof SupportedCurveSpec) {
            return mapByName.get(((SupportedCurveSpec) params).getOid());
        } else {
            for (SupportedCurveSpec spec : allSpecs)
                if (spec.equals(params))
                    return mapByName.get(spec.getOid());

            throw new InvalidParameterSpecException();
        }
    }

    /**
     * Compares the encoded OID bytes by content, so an equal copy of the array matches; the scan
     * returns the first registered curve with those bytes.
     */
    public static SupportedCurveGenSpec getGenSpec(byte[] encodedOid) throws InvalidParameterSpecException {
        for (SupportedCurveSpec spec : allSpecs)
            if (Arrays.equals(spec.getOidEncoded(),encodedOid))
                return mapByName.get(spec.getOid());

        throw new InvalidParameterSpecException();
    }

    public static SupportedCurveSpec getSpec(AlgorithmParameterSpec params) throws InvalidParameterSpecException {
        if (params instanceof ECParameterSpec)
            return getSpec((ECParameterSpec)params);
        else if (params instanceof ECGenParameterSpec)
            return getSpec((ECGenParameterSpec)params);
        else
            throw new InvalidParameterSpecException();
    }

    public static SupportedCurveSpec getSpec(ECParameterSpec params) throws InvalidParameterSpecException {
        if (params instanceof SupportedCurveSpec)
            return (SupportedCurveSpec) params;
        else
            return getGenSpec(params).getSpec();
    }

    /**
     * Returns the first registered curve whose prime field has exactly size bits, e.g. 256 selects
     * whichever 256-bit curve was registered first, and later curves of that size are never
     * returned here.
     */
    public static SupportedCurveSpec getSpec(int size) throws InvalidParameterSpecException {

        for (SupportedCurveSpec spec : allSpecs)
            if (spec.getCurve().getField().getFieldSize() == size)
                return spec;

        throw new InvalidParameterSpecException();
    }

    public static SupportedCurveSpec getSpec(ECGenParameterSpec params) throws InvalidParameterSpecException {

        return (getGenSpec(params).getSpec());
    }
}
