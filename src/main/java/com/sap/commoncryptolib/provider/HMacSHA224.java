/*
 * Binds the shared HMAC engine to the native SHA-224 hash parameters.
 */
package com.sap.commoncryptolib.provider;

/**
 * HMAC with SHA-224.
 */
public final class HMacSHA224 extends HMac
{
  public HMacSHA224()
  {
    super(CCLAlgParamHash.SHA224);
  }
}
