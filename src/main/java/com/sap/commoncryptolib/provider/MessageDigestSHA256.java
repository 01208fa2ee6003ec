/*
 * SHA-256 engine: the shared native hash base, fixed to CCLAlgParamHash.SHA256.
 */
package com.sap.commoncryptolib.provider;

/**
 * MessageDigest SHA-256.
 */
public final class MessageDigestSHA256 extends MessageDigest
{
  public MessageDigestSHA256()
  {
    super(CCLAlgParamHash.SHA256);
  }
}
