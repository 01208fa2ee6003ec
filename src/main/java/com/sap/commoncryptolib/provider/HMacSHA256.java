/*
 * Binds the shared HMAC engine to the native SHA-256 hash parameters.
 */
package com.sap.commoncryptolib.provider;

/**
 * HMAC with SHA-256.
 */
public final class HMacSHA256 extends HMac
{
  public HMacSHA256()
  {
    super(CCLAlgParamHash.SHA256);
  }
}
