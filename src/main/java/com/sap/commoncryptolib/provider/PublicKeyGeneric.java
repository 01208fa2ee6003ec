/*
 * Holds a native CCLPublicKey together with the algorithm name, encoding format and encoded bytes
 * that JCA callers read. All four are fixed at construction, each subclass supplies them, and the
 * getters return the stored references.
 */
package com.sap.commoncryptolib.provider;

import java.security.PublicKey;

abstract class PublicKeyGeneric implements PublicKey
{
  private static final long serialVersionUID = 1L;
  
  protected final CCLPublicKey cclkey;
  protected final String algorithm;
  protected final String format;
  protected final byte[] encoded;
  
  public PublicKeyGeneric(
    CCLPublicKey cclkey,
    String algorithm,
    String format,
    byte[] encoded)
  {
    this.cclkey = cclkey;
    this.algorithm = algorithm;
    this.format = format;
    this.encoded = encoded;
  }
  
  public CCLPublicKey getCCLPublicKey()
  {
    return cclkey;
  }
  
  public String getAlgorithm()
  {
    return algorithm;
  }

  public String getFormat()
  {
    return format;
  }

  public byte[] getEncoded()
  {
    return encoded;
  }

}
