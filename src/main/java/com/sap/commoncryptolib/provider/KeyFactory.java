package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Base for all key factories. Public keys come from X509EncodedKeySpec, private keys from
 * PKCS8EncodedKeySpec, each through the native library; the subclass adds the specs of its
 * algorithm and says which native keys are its own.
 */
abstract class KeyFactory extends KeyFactorySpi
{
  // The algorithm of the private keys made here
  protected final String algorithm;
  
  protected KeyFactory(
    String algorithm)
  {
    this.algorithm = algorithm;
  }
  
  // True for a native key of this algorithm
  protected abstract boolean isOwn(CCLObject key);
  
  protected abstract PublicKey toPublicKey(CCLPublicKey key);
  
  // The public key of the algorithm's own spec; throws for any other spec
  protected abstract CCLPublicKey createPublic(KeySpec keySpec)
  throws InvalidKeySpecException, InvalidKeyException;
  
  // The private key of the algorithm's own spec; throws for any other spec
  protected abstract CCLPrivateKey createPrivate(KeySpec keySpec)
  throws InvalidKeySpecException, InvalidKeyException;
  
  // The algorithm's own spec of a public key made here, or null when keySpec is not one
  protected abstract KeySpec getPublicSpec(PublicKey key, Class<?> keySpec);
  
  // The algorithm's own spec of a private key, or null when keySpec is not one
  protected abstract KeySpec getPrivateSpec(CCLPrivateKey key, Class<?> keySpec)
  throws InvalidKeySpecException;

  @Override
  protected PublicKey engineGeneratePublic(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    CCLPublicKey key;
    try
    {
      key = keySpec instanceof X509EncodedKeySpec
        ? CCLPublicKey.create(((X509EncodedKeySpec) keySpec).getEncoded())
        : createPublic(keySpec);
    }
    catch (InvalidKeyException e)
    {
      throw new InvalidKeySpecException(e);
    }
    if (!isOwn(key))
    {
      throw new InvalidKeySpecException("Not an " + algorithm + " key");
    }
    return toPublicKey(key);
  }

  @Override
  protected PrivateKey engineGeneratePrivate(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    CCLPrivateKey key;
    try
    {
      key = keySpec instanceof PKCS8EncodedKeySpec
        ? CCLPrivateKey.create(((PKCS8EncodedKeySpec) keySpec).getEncoded())
        : createPrivate(keySpec);
    }
    catch (InvalidKeyException e)
    {
      throw new InvalidKeySpecException(e);
    }
    if (!isOwn(key))
    {
      throw new InvalidKeySpecException("Not an " + algorithm + " key");
    }
    return new PrivateKeyGeneric(key, algorithm);
  }

  @Override
  protected <T extends KeySpec> T engineGetKeySpec(
    Key key,
    Class<T> keySpec)
  throws InvalidKeySpecException
  {
    KeySpec spec = null;
    try
    {
      if (key instanceof PublicKey)
      {
        spec = keySpec.isAssignableFrom(X509EncodedKeySpec.class)
          ? new X509EncodedKeySpec(key.getEncoded())
          : getPublicSpec((PublicKey) engineTranslateKey(key), keySpec);
      }
      else if (key instanceof PrivateKey)
      {
        spec = keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)
          ? new PKCS8EncodedKeySpec(key.getEncoded())
          : getPrivateSpec(CCLPrivateKey.create((PrivateKey) key), keySpec);
      }
    }
    catch (InvalidKeyException e)
    {
      throw new InvalidKeySpecException(e);
    }
    if (null == spec)
    {
      throw new InvalidKeySpecException("Unsupported key or key spec");
    }
    return keySpec.cast(spec);
  }

  @Override
  protected Key engineTranslateKey(
    Key key)
  throws InvalidKeyException
  {
    try
    {
      if (key instanceof PublicKeyGeneric && isOwn(((PublicKeyGeneric) key).getCCLPublicKey())
          || key instanceof PrivateKeyGeneric && isOwn(((PrivateKeyGeneric) key).getCCLPrivateKey()))
      {
        return key;
      }
      if (key instanceof PublicKey)
      {
        return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
      }
      if (key instanceof PrivateKey)
      {
        return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
    }
    catch (InvalidKeySpecException e)
    {
      throw new InvalidKeyException(e);
    }
    throw new InvalidKeyException("Not an " + algorithm + " key");
  }
}
