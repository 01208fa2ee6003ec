package com.sap.commoncryptolib.provider;

/**
 * Diffie-Hellman between a DH private key and the peer's DH public key; the secret is as long as
 * p.
 */
public final class KeyAgreementDH extends KeyAgreement
{
  public KeyAgreementDH()
  {
    super("DH");
  }
}
