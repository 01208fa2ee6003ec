/*
 * Holds one supported named curve for the JCA. Init from a spec or from DER bytes resolves to a
 * SupportedCurveGenSpec through SupportedCurves. The getters then read back the curve parameters,
 * the generator spec itself, the DER OID bytes or the curve's text. Every getter needs a prior
 * init, because genSpec is null until then.
 */
package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * JCA parameter class for elliptic curves: a supported named curve, encoded as its DER OID.
 */
public class AlgorithmParametersEC extends AlgorithmParametersSpi
{
    private SupportedCurveGenSpec genSpec;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
	genSpec = SupportedCurves.getGenSpec(paramSpec);
    }

    protected void engineInit(byte[] params) throws IOException
    {
	try {
	    genSpec = SupportedCurves.getGenSpec(params);
	} catch (InvalidParameterSpecException e) {
	    // The byte-array init may only throw IOException, so an unsupported OID is reported that
	    // way with the cause kept.
	    throw new IOException("Not the OID of a supported curve", e);
	}
    }

    protected void engineInit(byte[] params, String format) throws IOException
    {
	// The format name is ignored; any format is decoded as the curve's OID.
	engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    {
	// Because this test runs first, asking for a supertype such as AlgorithmParameterSpec.class
	// yields the curve's parameter spec, not the generator spec.
	if (paramSpec.isAssignableFrom(ECParameterSpec.class))
	    return paramSpec.cast(genSpec.getSpec());
	if (paramSpec.isAssignableFrom(ECGenParameterSpec.class))
	    return paramSpec.cast(genSpec);
	throw new InvalidParameterSpecException("Only ECParameterSpec and ECGenParameterSpec supported");
    }

    protected byte[] engineGetEncoded() throws IOException
    {
	// Returns a copy, so callers cannot change the encoding held by the curve's spec.
	return genSpec.getSpec().getOidEncoded().clone();
    }

    protected byte[] engineGetEncoded(String format) throws IOException
    {
	return engineGetEncoded();
    }

    protected String engineToString()
    {
	return genSpec.getSpec().toString();
    }
}
