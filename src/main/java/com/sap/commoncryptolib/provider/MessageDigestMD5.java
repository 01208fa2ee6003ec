/*
 * MD5 engine: the shared native hash base, fixed to CCLAlgParamHash.MD5.
 */
package com.sap.commoncryptolib.provider;

/**
 * MessageDigest MD5.
 */
public final class MessageDigestMD5 extends MessageDigest
{
  public MessageDigestMD5()
  {
    super(CCLAlgParamHash.MD5);
  }
}
