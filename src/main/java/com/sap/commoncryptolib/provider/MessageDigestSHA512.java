/*
 * SHA-512 engine: the shared native hash base, fixed to CCLAlgParamHash.SHA512.
 */
package com.sap.commoncryptolib.provider;

/**
 * MessageDigest SHA-512.
 */
public final class MessageDigestSHA512 extends MessageDigest
{
  public MessageDigestSHA512()
  {
    super(CCLAlgParamHash.SHA512);
  }
}
