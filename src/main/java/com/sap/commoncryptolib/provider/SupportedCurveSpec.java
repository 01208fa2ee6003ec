/*
 * Holds the standard ECParameterSpec values of a curve, plus the name, dotted OID, encoded OID and
 * native key-pair parameters the provider needs. Equality is by value, so a spec another provider
 * builds for the same curve compares equal to it.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * A curve that the native library supports: its parameters, name, OID and key-pair parameters.
 * Equal to any ECParameterSpec with the same curve, generator, order and cofactor.
 */
class SupportedCurveSpec extends ECParameterSpec
{
  private final String name;
  private final String oid;
  private final byte[] oidEncoded;
  private final CCLAlgParamKeyPair algParamKeyPair;
  
  public SupportedCurveSpec(
    EllipticCurve curve,
    ECPoint g,
    BigInteger n,
    int h,
    String name,
    String oid,
    byte[] oidEncoded,
    CCLAlgParamKeyPair algParamKeyPair)
  {
    super(curve, g, n, h);
    this.name = name;
    this.oid = oid;
    this.oidEncoded = oidEncoded;
    this.algParamKeyPair = algParamKeyPair;
  }
  
  public String getOid()
  {
    return oid;
  }
  
  public byte[] getOidEncoded()
  {
    return oidEncoded;
  }
  
  public CCLAlgParamKeyPair getAlgParamKeyPair()
  {
    return algParamKeyPair;
  }
  
  @Override
  public boolean equals(
    Object other)
  {
    // Any ECParameterSpec implementation is accepted and compared field by field; name, OID and
    // key-pair parameters play no part.
    if (!(other instanceof ECParameterSpec))
    {
      return false;
    }
    ECParameterSpec spec = (ECParameterSpec) other;
    return getCurve().equals(spec.getCurve()) && getGenerator().equals(spec.getGenerator())
      && getOrder().equals(spec.getOrder()) && getCofactor() == spec.getCofactor();
  }
  
  @Override
  public int hashCode()
  {
    // Only the order is hashed; specs that are equal share an order, so this stays consistent with
    // equals.
    return getOrder().hashCode();
  }
  
  @Override
  public String toString()
  {
    // Prints as name followed by the OID in parentheses.
    return name + " (" + oid + ")";
  }
}
