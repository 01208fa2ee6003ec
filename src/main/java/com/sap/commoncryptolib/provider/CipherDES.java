package com.sap.commoncryptolib.provider;

/**
 * Cipher DES in ECB or CBC mode.
 */
public final class CipherDES extends Cipher
{
  public CipherDES()
  {
    super("DES", 8);
  }
}
