/*
 * Generates EC key pairs directly on KeyPairGeneratorSpi. Either initialize call resolves a
 * supported curve into spec. generateKeyPair passes that curve's native key-pair parameters and
 * the spec itself to the native library, then wraps the result as PublicKeyEC and a generic EC
 * private key.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * EC key pairs on a supported curve, chosen by field size (256 by default) or by spec: an
 * ECGenParameterSpec with a name, NIST name, alias or OID, or an ECParameterSpec.
 */
public final class KeyPairGeneratorEC extends KeyPairGeneratorSpi
{
  /**
   * Null until an initialize call succeeds. A failing call throws before assignment, so the
   * earlier curve stays.
   */
  private SupportedCurveSpec spec;
  
  @Override
  public void initialize(
    int keysize,
    SecureRandom random)
  {
    try
    {
      spec = SupportedCurves.getSpec(keysize);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidParameterException("No supported curve of size " + keysize);
    }
  }
  
  @Override
  public void initialize(
    AlgorithmParameterSpec params,
    SecureRandom random)
  throws InvalidAlgorithmParameterException
  {
    try
    {
      spec = SupportedCurves.getSpec(params);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidAlgorithmParameterException(e.getMessage(), e);
    }
  }

  @Override
  public KeyPair generateKeyPair()
  {
    if (null == spec)
    {
      // With no curve chosen, the supported curve of field size 256 is used.
      initialize(256, null);
    }
    CCLKeyPair keyPair = CCLKeyPair.create(spec.getAlgParamKeyPair(), spec);
    return new KeyPair(
      new PublicKeyEC(keyPair.getPublicKey()),
      new PrivateKeyGeneric(keyPair.getPrivateKey(), "EC"));
  }
}
