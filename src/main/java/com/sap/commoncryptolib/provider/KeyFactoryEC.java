/*
 * Supplies the EC hooks of KeyFactory. A native key counts as EC when its string property ec.curve
 * names a curve. Keys are built from an ECPublicKeySpec, whose parameters must match a supported
 * curve, or from an ECPrivateKeySpec. Exporting returns the point with its parameters, or the
 * private value with the named curve's parameters. Any other requested spec class gives null.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import sun.security.util.ECUtil;

/**
 * EC keys from and to X509EncodedKeySpec, ECPublicKeySpec, PKCS8EncodedKeySpec and
 * ECPrivateKeySpec, on the supported curves; the keys stay in the native library.
 */
public final class KeyFactoryEC extends KeyFactory
{
  public KeyFactoryEC()
  {
    super("EC");
  }
  
  protected boolean isOwn(
    CCLObject key)
  {
    return null != key.getStringProperty("ec.curve");
  }
  
  protected PublicKey toPublicKey(
    CCLPublicKey key)
  {
    return new PublicKeyEC(key);
  }
  
  protected CCLPublicKey createPublic(
    KeySpec keySpec)
  throws InvalidKeySpecException, InvalidKeyException
  {
    if (!(keySpec instanceof ECPublicKeySpec))
    {
      throw new InvalidKeySpecException("Unsupported key spec");
    }
    ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
    try
    {
      // An unsupported curve makes SupportedCurves throw InvalidParameterSpecException, which is
      // rethrown below as InvalidKeySpecException. Otherwise the point W is encoded against that
      // curve and handed to the native library with the curve's key-pair parameters.
      SupportedCurveSpec curve = SupportedCurves.getSpec(spec.getParams());
      return CCLPublicKey.create(ECUtil.encodePoint(spec.getW(), curve.getCurve()), curve.getAlgParamKeyPair());
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidKeySpecException(e);
    }
  }
  
  protected CCLPrivateKey createPrivate(
    KeySpec keySpec)
  throws InvalidKeySpecException
  {
    if (!(keySpec instanceof ECPrivateKeySpec))
    {
      throw new InvalidKeySpecException("Unsupported key spec");
    }
    return CCLPrivateKey.create((ECPrivateKeySpec) keySpec);
  }
  
  protected KeySpec getPublicSpec(
    PublicKey key,
    Class<?> keySpec)
  {
    ECPublicKey pk = (ECPublicKey) key;
    // Only KeySpec or ECPublicKeySpec is answered; anything else gives null.
    return keySpec.isAssignableFrom(ECPublicKeySpec.class) ? new ECPublicKeySpec(pk.getW(), pk.getParams()) : null;
  }
  
  protected KeySpec getPrivateSpec(
    CCLPrivateKey key,
    Class<?> keySpec)
  throws InvalidKeySpecException
  {
    if (!keySpec.isAssignableFrom(ECPrivateKeySpec.class))
    {
      return null;
    }
    try
    {
      // The catch turns two failures into one InvalidKeySpecException. One is the
      // NullPointerException that ECPrivateKeySpec throws for a null value or null parameters, for
      // example when ec.private or ec.curve is missing. The other is an
      // InvalidParameterSpecException from the curve lookup.
      return new ECPrivateKeySpec(
        key.getBigIntegerProperty("ec.private"),
        SupportedCurves.getGenSpec(key.getStringProperty("ec.curve")).getSpec());
    }
    catch (InvalidParameterSpecException | NullPointerException e)
    {
      throw new InvalidKeySpecException("Not an EC key on a supported curve", e);
    }
  }
}
