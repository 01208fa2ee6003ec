/*
 * Binds the shared HMAC engine to the native SHA-384 hash parameters.
 */
package com.sap.commoncryptolib.provider;

/**
 * HMAC with SHA-384.
 */
public final class HMacSHA384 extends HMac
{
  public HMacSHA384()
  {
    super(CCLAlgParamHash.SHA384);
  }
}
