/*
 * Presents a CCLPublicKey as an RSA key with X.509 encoding. The encoding is read once at
 * construction, while the modulus and exponent are read from the native key on first request and
 * then cached in an RSAPublicKeySpec.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

class PublicKeyRSA extends PublicKeyGeneric implements RSAPublicKey
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Null until getSpec first runs; later calls reuse the cached values.
   */
  protected RSAPublicKeySpec spec = null;
    
  public PublicKeyRSA(CCLPublicKey key)
  {
    super(
      key,
      "RSA",
      "X.509",
      key.getBinaryProperty("encoded.keyinfo"));   
  }
  
  public RSAPublicKeySpec getSpec()
  {
    if (null == spec) {
      spec = new RSAPublicKeySpec(
        cclkey.getBigIntegerProperty("rsa.modulus"),
        cclkey.getBigIntegerProperty("rsa.pubex"));
    }
    return spec;
  }
  
  public BigInteger getModulus()
  {
    return getSpec().getModulus();
  }
  
  public BigInteger getPublicExponent()
  {
    return getSpec().getPublicExponent();
  }
  
}
