package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * RSA key pairs from the native library, 2048 bits by default, public exponent 65537.
 */
public final class KeyPairGeneratorRSA extends KeyPairGeneratorSpi
{
  private CCLAlgParamKeyPair algParamKeyPair = CCLAlgParamKeyPair.RSA_2048;
  
  @Override
  public void initialize(
    int keysize,
    SecureRandom random)
  {
    try
    {
      algParamKeyPair = CCLAlgParamKeyPair.create("RSA-" + keysize);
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
    if (!(params instanceof RSAKeyGenParameterSpec)
        || !RSAKeyGenParameterSpec.F4.equals(((RSAKeyGenParameterSpec) params).getPublicExponent()))
    {
      throw new InvalidAlgorithmParameterException("An RSAKeyGenParameterSpec with public exponent 65537 is needed");
    }
    algParamKeyPair = CCLAlgParamKeyPair.create("RSA-" + ((RSAKeyGenParameterSpec) params).getKeysize());
  }

  @Override
  public KeyPair generateKeyPair()
  {
    CCLKeyPair keyPair = CCLKeyPair.create(algParamKeyPair);
    return new KeyPair(
      new PublicKeyRSA(keyPair.getPublicKey()),
      new PrivateKeyGeneric(keyPair.getPrivateKey(), "RSA"));
  }
}
