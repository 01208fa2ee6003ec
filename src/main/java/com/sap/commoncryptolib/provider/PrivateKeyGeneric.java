package com.sap.commoncryptolib.provider;

import java.security.PrivateKey;

/**
 * This provider's private key: the key stays in the native library, and the PKCS#8 encoding is
 * read from its "encoded.keyinfo" property. The private-key twin of PublicKeyGeneric.
 */
class PrivateKeyGeneric implements PrivateKey
{
  private static final long serialVersionUID = 1L;
  
  protected final CCLPrivateKey cclkey;
  protected final String algorithm;
  
  public PrivateKeyGeneric(
    CCLPrivateKey cclkey,
    String algorithm)
  {
    this.cclkey = cclkey;
    this.algorithm = algorithm;
  }
  
  public CCLPrivateKey getCCLPrivateKey()
  {
    return cclkey;
  }
  
  public String getAlgorithm()
  {
    return algorithm;
  }

  public String getFormat()
  {
    return "PKCS#8";
  }

  public byte[] getEncoded()
  {
    return cclkey.getBinaryProperty("encoded.keyinfo");
  }

}
