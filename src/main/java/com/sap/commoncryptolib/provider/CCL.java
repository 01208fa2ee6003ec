/*
 * Gives the provider access to the native library. initialize and getProperties call straight into
 * native code, and the list getters turn property strings into lists of algorithm names. Each list
 * getter queries its property key through getAlgList only while its static field is still null. It
 * keeps the result there and returns that same list on later calls.
 */
package com.sap.commoncryptolib.provider;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CCL {
    
    // *************************************************************
    // package protected static methods
    // *************************************************************
    
    static public int initialize(final String provToLoadPath, final boolean isTestMode) throws ProviderException {
	// Any ProviderException from native initialization propagates unchanged to the caller.
	return jniInitialize(provToLoadPath, isTestMode);
    }
    
    static public String getProperties(final String props) {
	return jniGetProperties(props);
    }
    
    static public List<String> getHashAlgorithms() {
	if (null == hashAlgorithms)
	    hashAlgorithms = getAlgList("HASH-ALGORITHMS");
	return hashAlgorithms;
    }
    static protected List<String> hashAlgorithms = null;
    
    static public List<String> getKeyedHashAlgorithms() {
	if (null == keyedhashAlgorithms)
	    keyedhashAlgorithms = getAlgList("KEYEDHASH-ALGORITHMS");
	return keyedhashAlgorithms;
    }
    static protected List<String> keyedhashAlgorithms = null;
    
    static public List<String> getKeyexchangeAlgorithms() {
	if (null == keyexchangeAlgorithms)
	    keyexchangeAlgorithms = getAlgList("KEYEXCHANGE-ALGORITHMS");
	return keyexchangeAlgorithms;
    }
    static protected List<String> keyexchangeAlgorithms = null;
    
    static public List<String> getEncryptionAlgorithms() {
	if (null == encryptionAlgorithms)
	    encryptionAlgorithms = getAlgList("ENCRYPTION-ALGORITHMS");
	return encryptionAlgorithms;
    }
    static protected List<String> encryptionAlgorithms = null;
    
    /**
     * Builds the list once from the ELLIPTIC-CURVES property, keeping only names that contain "P-"
     * and no "X". "P-256" is kept, while a name like "P-256X", or one without "P-", is dropped.
     * CCLAlgParamKeyPair checks EC names against this list.
     */
    static public List<String> getEcCurves() {
	if (null == ecCurves) {
	    List<String> curves = new ArrayList<String>();
	    // keep "P-" curves whose names contain no "X"
	    for (String c : getAlgList("ELLIPTIC-CURVES"))
		if (c.contains("P-") && ! c.contains("X"))
		    curves.add(c);
	    ecCurves = curves;
	}
	return ecCurves;
    }
    static protected volatile List<String> ecCurves = null;
    
    
    // *************************************************************
    // protected static methods
    // *************************************************************
    
    static protected List<String> getAlgList(String type) {
	// The property value is split on commas and semicolons, so "A,B;C" gives [A, B, C]. A null
	// answer from native code gives an empty list rather than null, so contains() checks in
	// callers never see null. The split result is a fixed-size list backed by the array, so
	// callers cannot add to it.
	List<String> result = null;
	String props = getProperties(type);
	if (null != props)
	    result = Arrays.asList(props.split("[,;]"));
	else
	    result = new ArrayList<String>();
	return result;
    }
    
    
    // ****************************************************************
    // private native methods
    // ****************************************************************
    
    static native private int jniInitialize(final String provToLoadPath, final boolean isTestMode) 
	throws ProviderException;
    
    static native private String jniGetProperties(final String props);
    
}
