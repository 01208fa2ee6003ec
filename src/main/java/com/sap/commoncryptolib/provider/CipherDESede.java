package com.sap.commoncryptolib.provider;

/**
 * Cipher DESede in ECB or CBC mode.
 */
public final class CipherDESede extends Cipher
{
  public CipherDESede()
  {
    super("DESede", 8);
  }
}
