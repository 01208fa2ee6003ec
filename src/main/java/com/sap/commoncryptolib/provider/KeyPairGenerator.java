package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Base for the key pair generators whose size names the native key-pair parameters
 * ("RSA-2048", "DH-2048"); 2048 bits unless initialized otherwise.
 */
abstract class KeyPairGenerator extends KeyPairGeneratorSpi
{
  // The algorithm of the keys, and the prefix of the native identifier
  protected final String algorithm;
  
  protected CCLAlgParamKeyPair algParamKeyPair;
  
  protected KeyPairGenerator(
    String algorithm,
    CCLAlgParamKeyPair algParamKeyPair)
  {
    this.algorithm = algorithm;
    this.algParamKeyPair = algParamKeyPair;
  }
  
  protected abstract PublicKey toPublicKey(CCLPublicKey key);
  
  @Override
  public void initialize(
    int keysize,
    SecureRandom random)
  {
    try
    {
      algParamKeyPair = CCLAlgParamKeyPair.create(algorithm + "-" + keysize);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new InvalidParameterException(e.getMessage());
    }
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
      toPublicKey(keyPair.getPublicKey()),
      new PrivateKeyGeneric(keyPair.getPrivateKey(), algorithm));
  }
}
