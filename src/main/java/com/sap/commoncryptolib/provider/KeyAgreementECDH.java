package com.sap.commoncryptolib.provider;

/**
 * ECDH between an EC private key and the peer's EC public key; the secret is the x coordinate.
 */
public final class KeyAgreementECDH extends KeyAgreement
{
  public KeyAgreementECDH()
  {
    super("EC");
  }
}
