/*
 * Adapts Diffie-Hellman parameters to the JCA AlgorithmParameters service by keeping one
 * DHParameterSpec, set either directly from a spec or by parsing DER bytes, and writing it back
 * out as DER. The encoded form is a SEQUENCE of INTEGER p, INTEGER g and, only when the
 * private-value length is positive, a third INTEGER l. Decoding accepts the same shape and rejects
 * trailing data. Before any init call, encoding throws IOException and engineGetParameterSpec
 * returns null.
 */
package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class AlgorithmParametersDH extends AlgorithmParametersSpi 
{
    /**
     * Stays null until one of the engineInit methods succeeds, and every getter depends on it.
     */
    private DHParameterSpec dhSpec;
    
    public AlgorithmParametersDH() {
	dhSpec = null;
    }

    protected byte [] engineGetEncoded() throws IOException 
    {
	if (null == dhSpec) {
	    throw new IOException("AlgorithmParametersDH was not properly initialized. Can not be serialized");
	}
		
	BigInteger p = dhSpec.getP();
	BigInteger g = dhSpec.getG();
		
	// A spec that has a null p or g cannot be written as DER INTEGERs, so it is rejected like an
	// uninitialized one.
	if (null == dhSpec.getG() || null == dhSpec.getP()) {
	    throw new IOException("AlgorithmParametersDH was not properly initialized. Can not be serialized");
	}
		
	DerOutputStream params = new DerOutputStream();
	params.putInteger(p);
	params.putInteger(g);
		
	// An l of 0 means no length was given and is left out. So p=23, g=5, l=0 encodes two INTEGERs,
	// while l=160 adds a third.
	int l = dhSpec.getL();
	if (l > 0) {
	    params.putInteger(l);
	}
	
	DerOutputStream sequence = new DerOutputStream();
	sequence.write(DerValue.tag_Sequence, params);
	byte [] dhParams = sequence.toByteArray();
	sequence.close();
	
	return dhParams;
    }
	
    /**
     * The format name is ignored, and DER is always produced.
     */
    protected byte[] engineGetEncoded(String paramName) throws IOException 
    {
	return engineGetEncoded();
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException 
    {
	// The check passes when the requested class is DHParameterSpec or one of its supertypes, such
	// as AlgorithmParameterSpec, and then hands back the held spec object itself.
	if (paramSpec.isAssignableFrom(javax.crypto.spec.DHParameterSpec.class)) {
	    return (T) dhSpec;
	} else {
	    throw new InvalidParameterSpecException("Only DHParameterSpec and DHGenParameterSpec supported");
	}
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException 
    {
	if (paramSpec instanceof DHParameterSpec) {
	    dhSpec = (DHParameterSpec) paramSpec;
	} else {
	    throw new InvalidParameterSpecException("expected javax.crypto.spec.DHGenParameterSpec");
	}
    }

    protected void engineInit(byte[] params) throws IOException 
    {
	try {
			
	    BigInteger p = null;
	    BigInteger g = null;
	    int privateValueLength = 0;
			
	    DerValue encoded = new DerValue(params);
			
	    // Only a top-level SEQUENCE is accepted. Any other outer tag fails before p or g is read.
	    if (encoded.getTag() != DerValue.tag_Sequence) {
		throw new IOException("Input is not DER encoded DHParameters");
	    }

	    encoded.data.reset();
			
	    p = encoded.data.getBigInteger();
	    g = encoded.data.getBigInteger();
			
	    // An optional third INTEGER is read as l. Without it, privateValueLength stays 0, which
	    // matches the encoder, since it omits a zero length.
	    if (0 != encoded.data.available()) {
		privateValueLength = encoded.data.getInteger();
	    }
			
	    if (0 != encoded.data.available()) {
		throw new IOException("Surplus data behind DER encoded DHParameters");
	    }
			
	    dhSpec = new DHParameterSpec(p, g, privateValueLength);
			
	} catch (NumberFormatException e) {
	    throw new IOException(e);
	}
    }

    /**
     * The format name is ignored, and the bytes are always parsed as DER.
     */
    protected void engineInit(byte[] params, String paramName) throws IOException 
    {
	engineInit(params);
    }

    protected String engineToString() 
    {
	return "SAP JCE Diffie Hellman Parameters";
    }
    
}
