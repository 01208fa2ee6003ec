/*
 * Feeds SecureRandom from one CCLRNGCtx created per engine under the name DEFAULT. Seeds and next
 * bytes both come from that context, and setSeed passes its bytes to it.
 */
package com.sap.commoncryptolib.provider;

import java.security.SecureRandomSpi;

public final class SecureRandomAES256DRGB extends SecureRandomSpi
{
  private CCLRNGCtx rndCtx = CCLRNGCtx.create("DEFAULT");
  private static final long serialVersionUID = 4844233996004531648L;
  
  public SecureRandomAES256DRGB()
  {
  }
  
  @Override
  protected byte[] engineGenerateSeed(int numBytes)
  {
    byte[] seed = new byte[numBytes];
    rndCtx.get(seed);
    return seed;
  }

  @Override
  protected void engineNextBytes(byte[] bytes)
  {
    rndCtx.get(bytes);
  }

  @Override
  protected void engineSetSeed(byte[] seed)
  {
    rndCtx.setSeed(seed); 
  }

}
