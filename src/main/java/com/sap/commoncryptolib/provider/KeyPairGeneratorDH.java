package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman key pairs on given parameters, or on parameters of a size (2048 by default)
 * that the native library generates.
 */
public final class KeyPairGeneratorDH extends KeyPairGeneratorSpi
{
  private CCLAlgParamKeyPair algParamKeyPair;
  
  @Override
  public void initialize(
    int keysize,
    SecureRandom random)
  {
    try
    {
      algParamKeyPair = CCLAlgParamKeyPair.create("DH-" + keysize);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new InvalidParameterException(e.getMessage());
    }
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
    algParamKeyPair = CCLAlgParamKeyPair.createDiffieHellmanAcceptorKeys(spec.getP(), spec.getG(), spec.getL());
  }

  @Override
  public KeyPair generateKeyPair()
  {
    if (null == algParamKeyPair)
    {
      initialize(2048, null);
    }
    CCLKeyPair keyPair = CCLKeyPair.create(algParamKeyPair);
    return new KeyPair(
      new PublicKeyDH(keyPair.getPublicKey()),
      new PrivateKeyGeneric(keyPair.getPrivateKey(), "DH"));
  }
}
