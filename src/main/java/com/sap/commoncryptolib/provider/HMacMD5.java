/*
 * Binds the shared HMAC engine to the native MD5 hash parameters.
 */
package com.sap.commoncryptolib.provider;

/**
 * HMAC with MD5.
 */
public final class HMacMD5 extends HMac
{
  public HMacMD5()
  {
    super(CCLAlgParamHash.MD5);
  }
}
