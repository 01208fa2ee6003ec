/*
 * Binds the shared HMAC engine to the native SHA-512 hash parameters.
 */
package com.sap.commoncryptolib.provider;

/**
 * HMAC with SHA-512.
 */
public final class HMacSHA512 extends HMac
{
  public HMacSHA512()
  {
    super(CCLAlgParamHash.SHA512);
  }
}
