package com.sap.commoncryptolib.provider;

import java.security.spec.ECGenParameterSpec;

/**
 * Names a supported curve by its OID and carries its SupportedCurveSpec.
 */
class SupportedCurveGenSpec extends ECGenParameterSpec
{
  private final SupportedCurveSpec spec;
  
  public SupportedCurveGenSpec(
    String oid,
    SupportedCurveSpec spec)
  {
    super(oid);
    this.spec = spec;
  }
  
  public SupportedCurveSpec getSpec()
  {
    return spec;
  }
}
