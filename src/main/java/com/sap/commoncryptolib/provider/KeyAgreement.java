/*
 * Implements KeyAgreementSpi for two parties over the native library. Init makes a context from
 * the own private key, a single last-phase doPhase sets the peer's public key, and generateSecret
 * reads the shared secret from the context. Both keys must report the algorithm name the subclass
 * gives. The phaseDone flag enforces the order init, doPhase, generateSecret and is cleared after
 * each secret. The context and own key stay, so each further secret needs only another doPhase.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base for the two-party key agreement engines, on a native context made from the own private
 * key. After a secret was generated, the next one needs doPhase again.
 */
abstract class KeyAgreement extends KeyAgreementSpi
{
  // The algorithm that the keys name
  protected final String keyAlgorithm;
  
  /**
   * Made by init; doPhase refuses to run while it is still null.
   */
  protected CCLKeyAgreementCtx keyAgreementCtx;
  
  // Set once the peer's public key was given
  protected boolean phaseDone = false;
  
  protected KeyAgreement(
    String keyAlgorithm)
  {
    this.keyAlgorithm = keyAlgorithm;
  }
  
  private void checkKey(
    Key key)
  throws InvalidKeyException
  {
    // An exact, case-sensitive match on getAlgorithm; for example, the "DH" engine refuses a key
    // that reports "DiffieHellman".
    if (!keyAlgorithm.equals(key.getAlgorithm()))
    {
      throw new InvalidKeyException("An " + keyAlgorithm + " key is needed");
    }
  }

  protected void engineInit(
    Key key,
    SecureRandom random)
  throws InvalidKeyException
  {
    if (!(key instanceof PrivateKey))
    {
      throw new InvalidKeyException("A private key is needed");
    }
    checkKey(key);
    keyAgreementCtx = CCLKeyAgreementCtx.create(CCLPrivateKey.create((PrivateKey) key));
    if (null == keyAgreementCtx)
    {
      throw new InvalidKeyException("The key was refused");
    }
    // A fresh init forgets any earlier peer key.
    phaseDone = false;
  }

  protected void engineInit(
    Key key,
    AlgorithmParameterSpec params,
    SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // The parameters are not used, so this does the same as init without them.
    engineInit(key, random);
  }

  protected Key engineDoPhase(
    Key key,
    boolean lastPhase)
  throws InvalidKeyException, IllegalStateException
  {
    if (null == keyAgreementCtx)
    {
      throw new IllegalStateException("Not initialized");
    }
    if (!lastPhase)
    {
      // With two parties every doPhase must be the last, and there is no intermediate key to
      // return, hence the null below.
      throw new IllegalStateException("Only two parties are supported");
    }
    if (!(key instanceof PublicKey))
    {
      throw new InvalidKeyException("A public key is needed");
    }
    checkKey(key);
    try
    {
      keyAgreementCtx.setPeerPublicKey(CCLPublicKey.create((PublicKey) key));
    }
    catch (IllegalStateException e)
    {
      // A native refusal of the peer key is reported as an invalid key, which is the exception
      // doPhase declares.
      throw new InvalidKeyException(e.getMessage(), e);
    }
    phaseDone = true;
    return null;
  }

  protected byte[] engineGenerateSecret()
  throws IllegalStateException
  {
    if (!phaseDone)
    {
      throw new IllegalStateException("The peer's key is missing");
    }
    Buffer secret = new Buffer(1024);
    try
    {
      // 1024 bytes of room go to the native call, and the returned count trims the copy. If the
      // call reports the room as short, that becomes a ProviderException.
      return secret.get(keyAgreementCtx.getSharedSecret(secret.get(), 0));
    }
    catch (ShortBufferException e)
    {
      throw new ProviderException(e);
    }
    finally
    {
      // Cleared even when reading fails, so any next secret needs a new doPhase.
      phaseDone = false;
    }
  }

  protected int engineGenerateSecret(
    byte[] sharedSecret,
    int offset)
  throws IllegalStateException, ShortBufferException
  {
    // The secret is computed before the length check, so a short array still uses up the phase,
    // and another doPhase is needed.
    byte[] secret = engineGenerateSecret();
    if (sharedSecret.length - offset < secret.length)
    {
      throw new ShortBufferException("Need " + secret.length + " bytes");
    }
    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
    return secret.length;
  }

  protected SecretKey engineGenerateSecret(
    String algorithm)
  throws IllegalStateException
  {
    // The raw secret bytes become the key material unchanged, under whatever algorithm name the
    // caller passes.
    return new SecretKeySpec(engineGenerateSecret(), algorithm);
  }
}
