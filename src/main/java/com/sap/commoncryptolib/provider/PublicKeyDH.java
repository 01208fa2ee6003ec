/*
 * Presents a native DH public key as a JCE DHPublicKey: the X.509 encoding is read from the native
 * "encoded.keyinfo" property when the key is made, while y, p and g are read on each call.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class PublicKeyDH extends PublicKeyGeneric implements DHPublicKey
{
  private static final long serialVersionUID = 1L;
  
  public PublicKeyDH(CCLPublicKey key)
  {
    super(
      key,
      "DH",
      "X.509",
      key.getBinaryProperty("encoded.keyinfo"));   
  }
  
  public BigInteger getY()
  {
    return cclkey.getBigIntegerProperty("dh.y");
  }
  
  public DHParameterSpec getParams()
  {
    // Only p and g are passed, so the spec gives no private-value length.
    return new DHParameterSpec(
      cclkey.getBigIntegerProperty("dh.p"),
      cclkey.getBigIntegerProperty("dh.g"));
  }
  
}
