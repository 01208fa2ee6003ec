package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.MessageDigestSpi;

/**
 * Base for all message digest engines, on one native hash context. The context is ready for the
 * next message once a digest was taken.
 */
abstract class MessageDigest extends MessageDigestSpi
{
  protected CCLAlgParamHash algParamHash;
  
  protected CCLHashCtx hashCtx;
  
  protected MessageDigest(
    CCLAlgParamHash algParamHash)
  {
    this.algParamHash = algParamHash;
    hashCtx = CCLHashCtx.create(algParamHash);
  }
  
  protected int engineGetDigestLength()
  {
    return algParamHash.getHashSize();
  }
  
  protected void engineUpdate(
    byte input)
  {
    hashCtx.more(new byte[] {input}, 0, 1);
  }

  protected void engineUpdate(
    byte[] input,
    int offset,
    int len)
  {
    hashCtx.more(input, offset, len);
  }
  
  protected void engineUpdate(
    ByteBuffer input)
  {
    hashCtx.more(input);
  }

  protected byte[] engineDigest()
  {
    return hashCtx.getValue();
  }

  protected void engineReset()
  {
    hashCtx.reset();
  }
}
