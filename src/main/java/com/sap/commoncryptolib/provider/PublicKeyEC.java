/*
 * Presents a native EC public key as a JCE ECPublicKey: the X.509 encoding comes from the native
 * "encoded.keyinfo" property at construction, and the point and curve are read on each call.
 */
package com.sap.commoncryptolib.provider;

import java.security.ProviderException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

class PublicKeyEC extends PublicKeyGeneric implements ECPublicKey
{
  private static final long serialVersionUID = 1L;
  
  public PublicKeyEC(CCLPublicKey key)
  {
    super(
      key,
      "EC",
      "X.509",
      key.getBinaryProperty("encoded.keyinfo"));   
  }
  
  public ECPoint getW()
  {
    return new ECPoint(
      cclkey.getBigIntegerProperty("ec.public.x"),
      cclkey.getBigIntegerProperty("ec.public.y"));
  }
  
  /**
   * The curve is looked up by the name that the native key gives.
   */
  public ECParameterSpec getParams()
  {
    try
    {
      return SupportedCurves.getGenSpec(cclkey.getStringProperty("ec.curve")).getSpec();
    }
    catch (InvalidParameterSpecException e)
    {
      // getParams cannot throw checked exceptions, so a curve name unknown to SupportedCurves is
      // rethrown as an unchecked ProviderException.
      throw new ProviderException(e);
    }
  }
  
}
