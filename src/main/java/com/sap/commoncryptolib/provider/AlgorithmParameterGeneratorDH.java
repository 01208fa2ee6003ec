/*
 * Generates Diffie-Hellman domain parameters through the native library. The init methods only
 * record the prime size and, with a DHGenParameterSpec, the exponent size.
 * engineGenerateParameters then asks the native library for a "DH-<bits>" parameter set, reads p
 * and g from it and wraps them, with the stored exponent size, in an AlgorithmParameters of this
 * provider. Without any init the defaults 2048 and 0 are used.
 */
package com.sap.commoncryptolib.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman parameters p and g of a size (2048 by default) that the native library
 * generates, as this provider's AlgorithmParameters DiffieHellmanNoTLS.
 */
public final class AlgorithmParameterGeneratorDH extends AlgorithmParameterGeneratorSpi
{
  private int primeSize = 2048;
  private int exponentSize = 0;

  @Override
  protected void engineInit(
    int size,
    SecureRandom random)
  {
    // The size is not checked here; a size the native library refuses surfaces only at generation,
    // as a ProviderException.
    primeSize = size;
  }

  @Override
  protected void engineInit(
    AlgorithmParameterSpec genParamSpec,
    SecureRandom random)
  throws InvalidAlgorithmParameterException
  {
    if (!(genParamSpec instanceof DHGenParameterSpec))
    {
      throw new InvalidAlgorithmParameterException("A DHGenParameterSpec is needed");
    }
    primeSize = ((DHGenParameterSpec) genParamSpec).getPrimeSize();
    // Both values stay in force for every later generation until the next init.
    exponentSize = ((DHGenParameterSpec) genParamSpec).getExponentSize();
  }

  @Override
  protected AlgorithmParameters engineGenerateParameters()
  {
    try
    {
      // For example, primeSize 3072 gives the native identifier "DH-3072".
      CCLAlgParamKeyPair generated = CCLAlgParamKeyPair.create("DH-" + primeSize);
      AlgorithmParameters params = AlgorithmParameters.getInstance(SAPJCE.DHAlgName, SAPJCE.getInstance());
      params.init(new DHParameterSpec(
        generated.getBigIntegerProperty("dh.p"),
        generated.getBigIntegerProperty("dh.g"),
        exponentSize));
      return params;
    }
    catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | InvalidParameterSpecException e)
    {
      // engineGenerateParameters cannot declare these checked exceptions, so each is rethrown
      // unchecked.
      throw new ProviderException(e);
    }
  }
}
