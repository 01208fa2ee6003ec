package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from and to X509EncodedKeySpec, RSAPublicKeySpec, PKCS8EncodedKeySpec and
 * RSAPrivateCrtKeySpec; the keys stay in the native library.
 */
public final class KeyFactoryRSA extends KeyFactorySpi
{
  @Override
  protected PublicKey engineGeneratePublic(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    CCLPublicKey key;
    try
    {
      if (keySpec instanceof X509EncodedKeySpec)
      {
        key = CCLPublicKey.create(((X509EncodedKeySpec) keySpec).getEncoded());
      }
      else if (keySpec instanceof RSAPublicKeySpec)
      {
        key = CCLPublicKey.create((RSAPublicKeySpec) keySpec);
      }
      else
      {
        throw new InvalidKeySpecException("Unsupported key spec");
      }
    }
    catch (InvalidKeyException e)
    {
      throw new InvalidKeySpecException(e);
    }
    if (null == key.getBinaryProperty("rsa.modulus"))
    {
      throw new InvalidKeySpecException("Not an RSA key");
    }
    return new PublicKeyRSA(key);
  }

  @Override
  protected PrivateKey engineGeneratePrivate(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    CCLPrivateKey key;
    try
    {
      if (keySpec instanceof PKCS8EncodedKeySpec)
      {
        key = CCLPrivateKey.create(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      }
      else if (keySpec instanceof RSAPrivateCrtKeySpec)
      {
        key = CCLPrivateKey.create((RSAPrivateCrtKeySpec) keySpec);
      }
      else
      {
        throw new InvalidKeySpecException("Unsupported key spec");
      }
    }
    catch (InvalidKeyException e)
    {
      throw new InvalidKeySpecException(e);
    }
    if (null == key.getBinaryProperty("rsa.modulus"))
    {
      throw new InvalidKeySpecException("Not an RSA key");
    }
    return new PrivateKeyGeneric(key, "RSA");
  }

  @Override
  protected <T extends KeySpec> T engineGetKeySpec(
    Key key,
    Class<T> keySpec)
  throws InvalidKeySpecException
  {
    if (key instanceof RSAPublicKey && keySpec.isAssignableFrom(RSAPublicKeySpec.class))
    {
      RSAPublicKey pk = (RSAPublicKey) key;
      return keySpec.cast(new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent()));
    }
    if (key instanceof PublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class))
    {
      return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
    }
    if (key instanceof PrivateKey && keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
    {
      return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
    }
    if (key instanceof PrivateKey && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class))
    {
      try
      {
        CCLPrivateKey k = CCLPrivateKey.create((PrivateKey) key);
        return keySpec.cast(new RSAPrivateCrtKeySpec(
          k.getBigIntegerProperty("rsa.modulus"),
          k.getBigIntegerProperty("rsa.pubex"),
          k.getBigIntegerProperty("rsa.privex"),
          k.getBigIntegerProperty("rsa.prime.p"),
          k.getBigIntegerProperty("rsa.prime.q"),
          k.getBigIntegerProperty("rsa.exponent.p"),
          k.getBigIntegerProperty("rsa.exponent.q"),
          k.getBigIntegerProperty("rsa.coefficient")));
      }
      catch (InvalidKeyException | NullPointerException e)
      {
        throw new InvalidKeySpecException("Not an RSA CRT key", e);
      }
    }
    throw new InvalidKeySpecException("Unsupported key or key spec");
  }

  @Override
  protected Key engineTranslateKey(
    Key key)
  throws InvalidKeyException
  {
    try
    {
      if (key instanceof PublicKeyRSA || key instanceof PrivateKeyGeneric)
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
    throw new InvalidKeyException("Not an RSA key");
  }
}
