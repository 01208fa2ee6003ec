/*
 * Supplies the RSA hooks of KeyFactory. A native key counts as RSA when it has the binary property
 * rsa.modulus. Public keys come from an RSAPublicKeySpec and are wrapped as PublicKeyRSA, and
 * private keys come only from an RSAPrivateCrtKeySpec. Exporting rebuilds the spec from the key's
 * stored big-integer properties.
 */
package com.sap.commoncryptolib.provider;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA keys from and to X509EncodedKeySpec, RSAPublicKeySpec, PKCS8EncodedKeySpec and
 * RSAPrivateCrtKeySpec; the keys stay in the native library.
 */
public final class KeyFactoryRSA extends KeyFactory
{
  public KeyFactoryRSA()
  {
    super("RSA");
  }
  
  protected boolean isOwn(
    CCLObject key)
  {
    return null != key.getBinaryProperty("rsa.modulus");
  }
  
  protected PublicKey toPublicKey(
    CCLPublicKey key)
  {
    return new PublicKeyRSA(key);
  }
  
  protected CCLPublicKey createPublic(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    if (!(keySpec instanceof RSAPublicKeySpec))
    {
      throw new InvalidKeySpecException("Unsupported key spec");
    }
    return CCLPublicKey.create((RSAPublicKeySpec) keySpec);
  }
  
  protected CCLPrivateKey createPrivate(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    // A plain RSAPrivateKeySpec, which lacks the CRT values, is rejected as well.
    if (!(keySpec instanceof RSAPrivateCrtKeySpec))
    {
      throw new InvalidKeySpecException("Unsupported key spec");
    }
    return CCLPrivateKey.create((RSAPrivateCrtKeySpec) keySpec);
  }
  
  protected KeySpec getPublicSpec(
    PublicKey key,
    Class<?> keySpec)
  {
    RSAPublicKey pk = (RSAPublicKey) key;
    // A request for KeySpec or RSAPublicKeySpec yields modulus and public exponent; other classes
    // give null.
    return keySpec.isAssignableFrom(RSAPublicKeySpec.class)
      ? new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent()) : null;
  }
  
  protected KeySpec getPrivateSpec(
    CCLPrivateKey k,
    Class<?> keySpec)
  throws InvalidKeySpecException
  {
    // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so a request for KeySpec, RSAPrivateKeySpec
    // or the CRT spec itself passes here. All three are answered with the full CRT spec.
    if (!keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class))
    {
      return null;
    }
    // rsa.prime.p marks a key stored with its CRT values. Without it, the key is reported instead
    // of being returned in a spec with null fields.
    if (null == k.getBinaryProperty("rsa.prime.p"))
    {
      throw new InvalidKeySpecException("Not an RSA CRT key");
    }
    return new RSAPrivateCrtKeySpec(
      k.getBigIntegerProperty("rsa.modulus"),
      k.getBigIntegerProperty("rsa.pubex"),
      k.getBigIntegerProperty("rsa.privex"),
      k.getBigIntegerProperty("rsa.prime.p"),
      k.getBigIntegerProperty("rsa.prime.q"),
      k.getBigIntegerProperty("rsa.exponent.p"),
      k.getBigIntegerProperty("rsa.exponent.q"),
      k.getBigIntegerProperty("rsa.coefficient"));
  }
}
