package com.sap.commoncryptolib.provider;

/**
 * Cipher AES in ECB, CBC or GCM mode.
 */
public final class CipherAES extends Cipher
{
  public CipherAES()
  {
    super("AES", 16);
  }
}
