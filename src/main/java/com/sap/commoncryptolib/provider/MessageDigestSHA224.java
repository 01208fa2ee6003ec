/*
 * SHA-224 engine: the shared native hash base, fixed to CCLAlgParamHash.SHA224.
 */
package com.sap.commoncryptolib.provider;

/**
 * MessageDigest SHA-224.
 */
public final class MessageDigestSHA224 extends MessageDigest
{
  public MessageDigestSHA224()
  {
    super(CCLAlgParamHash.SHA224);
  }
}
