/*
 * Implements CipherSpi for symmetric block ciphers on a native context. setMode and setPadding
 * only validate and store strings. Each init builds a fresh native context from the
 * "algorithm;mode;padding" identifier, keys it and sets the IV. Update and doFinal pass data
 * straight to that context, which keeps any partial block, so they need an init first. The IV in
 * force, given or freshly drawn, is kept so that getIV and getParameters can hand it to the
 * decrypting side; subclasses supply only the algorithm name and block size.
 */
package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base for all symmetric cipher engines, on a native cipher context made at init for the
 * algorithm, mode and padding ("AES;CBC;PKCS5Padding"). ECB and CBC with NoPadding or
 * PKCS5Padding, and GCM with NoPadding and a 16-byte tag after the ciphertext. Without an IV,
 * encryption in CBC or GCM draws a fresh one from the native random generator.
 */
abstract class Cipher extends CipherSpi
{
  /**
   * Native algorithm name that starts every context identifier; for non-GCM modes it also names
   * the IV parameters returned by getParameters.
   */
  protected final String algorithm;
  protected final int blockSize;
  
  /**
   * Defaults used until setMode or setPadding runs, so a bare algorithm name runs in ECB with
   * PKCS5Padding.
   */
  protected String mode = "ECB";
  protected String padding = "PKCS5Padding";
  
  // The context of the current init; null before the first one
  protected CCLCipherCtx cipherCtx;
  
  // The IV in use, null in ECB mode
  protected byte[] iv;
  
  protected Cipher(
    String algorithm,
    int blockSize)
  {
    this.algorithm = algorithm;
    this.blockSize = blockSize;
  }
  
  /**
   * For example, AES, CBC and PKCS5Padding give "AES;CBC;PKCS5Padding".
   */
  private String identifier(
    String mode,
    String padding)
  {
    return algorithm + ";" + mode + ";" + padding;
  }
  
  private boolean isGCM()
  {
    return mode.equals("GCM");
  }
  
  protected void engineSetMode(
    String mode)
  throws NoSuchAlgorithmException
  {
    // Upper-casing with the root locale lets "cbc" match, whatever the default locale.
    String m = mode.toUpperCase(Locale.ROOT);
    try
    {
      // Probes the native library with NoPadding, the only padding GCM accepts here. The probe
      // result is discarded; the real context is made at init.
      CCLAlgParamCipher.create(identifier(m, "NoPadding"));
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new NoSuchAlgorithmException("Unsupported mode " + mode);
    }
    // Stored only after the probe succeeds, so a rejected mode leaves the previous one in place.
    this.mode = m;
  }

  protected void engineSetPadding(
    String padding)
  throws NoSuchPaddingException
  {
    // Once the mode is GCM, PKCS5Padding is refused here.
    if (padding.equalsIgnoreCase("NoPadding"))
    {
      this.padding = "NoPadding";
    }
    else if (padding.equalsIgnoreCase("PKCS5Padding") && !isGCM())
    {
      this.padding = "PKCS5Padding";
    }
    else
    {
      throw new NoSuchPaddingException("Unsupported padding " + padding);
    }
  }

  protected int engineGetBlockSize()
  {
    return blockSize;
  }

  protected int engineGetOutputSize(
    int inputLen)
  {
    // Needs a prior init, since cipherCtx is null before the first one.
    return cipherCtx.getOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    // Returns a copy, so callers cannot alter the IV that getParameters reports.
    return null == iv ? null : iv.clone();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    if (null == iv)
    {
      return null;
    }
    try
    {
      // Looked up from the installed providers by name. The tag length is always 128 bits, the
      // only one that init accepts.
      AlgorithmParameters params = AlgorithmParameters.getInstance(isGCM() ? "GCM" : algorithm);
      params.init(isGCM() ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
      return params;
    }
    catch (NoSuchAlgorithmException | InvalidParameterSpecException e)
    {
      throw new ProviderException(e);
    }
  }

  protected void engineInit(
    int opmode,
    Key key,
    SecureRandom random)
  throws InvalidKeyException
  {
    try
    {
      // An IV or mode error from the full init is rethrown as InvalidKeyException, because this
      // overload can only declare that type. For example, CBC decryption without parameters fails
      // this way.
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameters params,
    SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec spec = null;
    try
    {
      if (null != params)
      {
        // Which spec class is read depends on the current mode, so setMode must already have run.
        spec = isGCM() ? params.getParameterSpec(GCMParameterSpec.class) : params.getParameterSpec(IvParameterSpec.class);
      }
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidAlgorithmParameterException(e);
    }
    engineInit(opmode, key, spec, random);
  }

  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameterSpec params,
    SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // WRAP counts as encryption; DECRYPT and UNWRAP both count as decryption.
    boolean encrypt = opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE;
    byte[] newIv = null;
    // A GCMParameterSpec is taken only in GCM mode, and an IvParameterSpec in any mode but ECB,
    // GCM included. Any other non-null spec is rejected, for example an IvParameterSpec in ECB or
    // a GCMParameterSpec in CBC.
    if (params instanceof GCMParameterSpec && isGCM())
    {
      // The tag length is in bits; only the 16-byte tag the context appends is allowed, so 96
      // fails.
      if (((GCMParameterSpec) params).getTLen() != 128)
      {
        throw new InvalidAlgorithmParameterException("Only a 128-bit tag is supported");
      }
      newIv = ((GCMParameterSpec) params).getIV();
    }
    else if (params instanceof IvParameterSpec && !mode.equals("ECB"))
    {
      newIv = ((IvParameterSpec) params).getIV();
    }
    else if (null != params)
    {
      throw new InvalidAlgorithmParameterException("Unsupported parameters for " + mode + " mode");
    }
    // Decryption must be given the sender's IV. Encryption draws one from the native generator,
    // ignoring the SecureRandom argument: 12 bytes for GCM, one block for CBC (16 for AES, 8 for
    // DES).
    if (null == newIv && !mode.equals("ECB"))
    {
      if (!encrypt)
      {
        throw new InvalidAlgorithmParameterException("An IV is needed for decryption");
      }
      newIv = new byte[isGCM() ? 12 : blockSize];
      CCLRNGCtx.getInstance().get(newIv);
    }
    
    // A new context for every init drops data buffered by the old one. The IV checks above throw
    // before this point, so they leave the previous context and IV untouched.
    cipherCtx = CCLCipherCtx.create(CCLAlgParamCipher.create(identifier(mode, padding)), encrypt);
    // A key that wrap recognizes is set through its native object; any other secret key is set
    // from its raw bytes.
    CCLSecretKey cclKey = CCLSecretKey.wrap(key);
    if (null != cclKey)
    {
      cipherCtx.setKey(cclKey);
    }
    else if (key instanceof SecretKey && null != key.getEncoded())
    {
      cipherCtx.setKey(key.getEncoded());
    }
    else
    {
      throw new InvalidKeyException("A secret key with a raw encoding is needed");
    }
    if (null != newIv)
    {
      cipherCtx.setIV(newIv);
    }
    // Recorded last, so getIV and getParameters report the IV that was actually set, including a
    // freshly drawn one.
    iv = newIv;
  }

  protected byte[] engineUpdate(
    byte[] input,
    int inputOffset,
    int inputLen)
  {
    // Allocates the bound the context gives for a non-final step, then trims to the count that
    // more() wrote, since part of the input can stay buffered.
    byte[] output = new byte[cipherCtx.getOutputSize(inputLen, false)];
    int n = cipherCtx.more(input, inputOffset, inputLen, output, 0);
    return Arrays.copyOf(output, n);
  }

  protected int engineUpdate(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
  throws ShortBufferException
  {
    // The space is checked before anything is written, so a short buffer leaves the context's
    // state unchanged.
    if (output.length - outputOffset < cipherCtx.getOutputSize(inputLen, false))
    {
      throw new ShortBufferException("Output buffer too short");
    }
    return cipherCtx.more(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineUpdate(
    ByteBuffer input,
    ByteBuffer output)
  throws ShortBufferException
  {
    if (output.remaining() < cipherCtx.getOutputSize(input.remaining(), false))
    {
      throw new ShortBufferException("Output buffer too short");
    }
    return cipherCtx.more(input, output);
  }
  
  protected void engineUpdateAAD(
    byte[] src,
    int offset,
    int len)
  {
    // Only GCM takes additional authenticated data.
    if (!isGCM())
    {
      throw new IllegalStateException("AAD needs GCM mode");
    }
    cipherCtx.setAAD(src, offset, len);
  }

  protected byte[] engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen)
  throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] output = new byte[cipherCtx.getOutputSize(inputLen)];
    try
    {
      // The output is sized by the same bound the inner call checks, so a ShortBufferException
      // means the context broke its own size rule.
      return Arrays.copyOf(output, engineDoFinal(input, inputOffset, inputLen, output, 0));
    }
    catch (ShortBufferException e)
    {
      throw new ProviderException(e);
    }
  }

  protected int engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
  throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    if (output.length - outputOffset < cipherCtx.getOutputSize(inputLen))
    {
      throw new ShortBufferException("Output buffer too short");
    }
    // more() is skipped for empty input. end() then writes the buffered rest, padding or GCM tag,
    // right after the n bytes, so the result is their sum.
    int n = inputLen > 0 ? cipherCtx.more(input, inputOffset, inputLen, output, outputOffset) : 0;
    return n + cipherCtx.end(output, outputOffset + n);
  }
  
  protected int engineDoFinal(
    ByteBuffer input,
    ByteBuffer output)
  throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    if (output.remaining() < cipherCtx.getOutputSize(input.remaining()))
    {
      throw new ShortBufferException("Output buffer too short");
    }
    int n = cipherCtx.more(input, output);
    // end() writes into a temporary array sized for a final step with no new input; its bytes are
    // then put into output, which advances by both parts.
    byte[] last = new byte[cipherCtx.getOutputSize(0)];
    int m = cipherCtx.end(last, 0);
    output.put(last, 0, m);
    return n + m;
  }
}
