/*
 * Binds the shared HMAC engine to the native SHA-1 hash parameters.
 */
package com.sap.commoncryptolib.provider;

/**
 * HMAC with SHA-1.
 */
public final class HMacSHA1 extends HMac
{
  public HMacSHA1()
  {
    super(CCLAlgParamHash.SHA1);
  }
}
