/*
 * Generates RSA key pairs through the KeyPairGenerator base. It starts from the native 2048-bit
 * parameters and wraps public keys as PublicKeyRSA.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * RSA key pairs from the native library, 2048 bits by default, public exponent 65537.
 */
public final class KeyPairGeneratorRSA extends KeyPairGenerator
{
  public KeyPairGeneratorRSA()
  {
    super("RSA", CCLAlgParamKeyPair.RSA_2048);
  }
  
  protected PublicKey toPublicKey(
    CCLPublicKey key)
  {
    return new PublicKeyRSA(key);
  }
  
  @Override
  public void initialize(
    AlgorithmParameterSpec params,
    SecureRandom random)
  throws InvalidAlgorithmParameterException
  {
    // Only F4, which is 65537, is accepted as the public exponent. The key size then names the
    // native parameters, so 3072 asks for RSA-3072, and a name that create does not know throws
    // InvalidAlgorithmParameterException.
    if (!(params instanceof RSAKeyGenParameterSpec)
        || !RSAKeyGenParameterSpec.F4.equals(((RSAKeyGenParameterSpec) params).getPublicExponent()))
    {
      throw new InvalidAlgorithmParameterException("An RSAKeyGenParameterSpec with public exponent 65537 is needed");
    }
    algParamKeyPair = CCLAlgParamKeyPair.create("RSA-" + ((RSAKeyGenParameterSpec) params).getKeysize());
  }
}
