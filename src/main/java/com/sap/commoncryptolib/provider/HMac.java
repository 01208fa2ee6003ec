/*
 * Implements MacSpi over a native HMAC context. The subclass fixes the hash, init creates the
 * context from the raw key bytes, update calls feed it, and doFinal reads the value. The MAC
 * length comes from the hash size alone, so it is known before init. Every other call needs a
 * completed init first.
 */
package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * Base for all HMAC engines, on a native HMAC context keyed at init. After doFinal the context is
 * ready for the next message under the same key.
 */
abstract class HMac extends MacSpi
{
  protected CCLAlgParamHash algParamHash;
  
  protected CCLHMacCtx hmacCtx;
  
  protected HMac(
    CCLAlgParamHash algParamHash)
  {
    this.algParamHash = algParamHash;
  }
  
  protected int engineGetMacLength()
  {
    return algParamHash.getHashSize();
  }

  protected void engineInit(
    Key key,
    AlgorithmParameterSpec params)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (null != params)
    {
      throw new InvalidAlgorithmParameterException("Parameters not supported");
    }
    // The key bytes go to the native context, so only secret keys that expose a raw encoding
    // qualify.
    if (!(key instanceof SecretKey) || null == key.getEncoded())
    {
      throw new InvalidKeyException("A secret key with a raw encoding is needed");
    }
    hmacCtx = CCLHMacCtx.create(algParamHash, key.getEncoded());
    // A null context means the native library refused the key.
    if (null == hmacCtx)
    {
      throw new InvalidKeyException("The key was refused");
    }
  }

  protected void engineUpdate(
    byte input)
  {
    // A single byte is wrapped in a one-element array for the native call.
    hmacCtx.more(new byte[] {input}, 0, 1);
  }

  protected void engineUpdate(
    byte[] input,
    int offset,
    int len)
  {
    hmacCtx.more(input, offset, len);
  }
  
  protected void engineUpdate(
    ByteBuffer input)
  {
    hmacCtx.more(input);
  }

  protected byte[] engineDoFinal()
  {
    return hmacCtx.getValue();
  }

  protected void engineReset()
  {
    // Reset before any init does nothing instead of failing.
    if (null != hmacCtx)
    {
      hmacCtx.reset();
    }
  }
}
