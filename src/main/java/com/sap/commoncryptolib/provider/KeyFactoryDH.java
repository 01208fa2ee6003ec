/*
 * Supplies the Diffie-Hellman hooks of KeyFactory. A native key counts as DH when it carries the
 * binary property dh.p. Public keys are built only from a DHPublicKeySpec and wrapped as
 * PublicKeyDH. createPrivate refuses every spec, and getPrivateSpec gives null for every request.
 */
package com.sap.commoncryptolib.provider;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman public keys from and to X509EncodedKeySpec and DHPublicKeySpec, private keys
 * from and to PKCS8EncodedKeySpec; the keys stay in the native library.
 */
public final class KeyFactoryDH extends KeyFactory
{
  public KeyFactoryDH()
  {
    super("DH");
  }
  
  protected boolean isOwn(
    CCLObject key)
  {
    return null != key.getBinaryProperty("dh.p");
  }
  
  protected PublicKey toPublicKey(
    CCLPublicKey key)
  {
    return new PublicKeyDH(key);
  }
  
  protected CCLPublicKey createPublic(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    if (!(keySpec instanceof DHPublicKeySpec))
    {
      throw new InvalidKeySpecException("Unsupported key spec");
    }
    return CCLPublicKey.create((DHPublicKeySpec) keySpec);
  }
  
  protected CCLPrivateKey createPrivate(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    // Every KeySpec ends here as an error, a DHPrivateKeySpec included.
    throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec is supported");
  }
  
  protected KeySpec getPublicSpec(
    PublicKey key,
    Class<?> keySpec)
  {
    // The key must implement DHPublicKey, or the cast throws ClassCastException.
    DHPublicKey pk = (DHPublicKey) key;
    // A request for KeySpec or DHPublicKeySpec passes isAssignableFrom and yields y, p and g. Any
    // other class, such as X509EncodedKeySpec, gives null.
    return keySpec.isAssignableFrom(DHPublicKeySpec.class)
      ? new DHPublicKeySpec(pk.getY(), pk.getParams().getP(), pk.getParams().getG()) : null;
  }
  
  protected KeySpec getPrivateSpec(
    CCLPrivateKey key,
    Class<?> keySpec)
  {
    return null;
  }
}
