/*
 * Creates Diffie-Hellman key pairs through the KeyPairGenerator base and wraps public keys as
 * PublicKeyDH. It starts with no native parameters, so the base initializes with size 2048 unless
 * a size or a DHParameterSpec is given first.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman key pairs on given parameters, or on parameters of a size (2048 by default)
 * that the native library generates.
 */
public final class KeyPairGeneratorDH extends KeyPairGenerator
{
  public KeyPairGeneratorDH()
  {
    super("DH", null);
  }
  
  protected PublicKey toPublicKey(
    CCLPublicKey key)
  {
    return new PublicKeyDH(key);
  }
  
  @Override
  public void initialize(
    AlgorithmParameterSpec params,
    SecureRandom random)
  throws InvalidAlgorithmParameterException
  {
    if (!(params instanceof DHParameterSpec))
    {
      throw new InvalidAlgorithmParameterException("A DHParameterSpec is needed");
    }
    DHParameterSpec spec = (DHParameterSpec) params;
    // p, g and the private value length l fix the group. A DHParameterSpec built without l carries
    // 0.
    algParamKeyPair = CCLAlgParamKeyPair.createDiffieHellmanAcceptorKeys(spec.getP(), spec.getG(), spec.getL());
  }
}
