/*
 * Implements RSA encryption with PKCS#1 v1.5 padding as a CipherSpi over the native library. Init
 * picks an encryption or decryption context by operation mode and key type, and derives the
 * modulus length in bytes. Update only appends to an internal buffer; doFinal checks the buffered
 * length and runs one native encrypt or decrypt over it. After a successful init exactly one of
 * the two contexts is non-null, and that choice steers doFinal and wrap. The buffer is emptied
 * after every doFinal, whether it succeeds or fails.
 */
package com.sap.commoncryptolib.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA with PKCS#1 v1.5 padding: encrypt and wrap with a public key, decrypt and unwrap with a
 * private key. Input is buffered up to doFinal; output is as long as the modulus. Secret keys held
 * natively are wrapped and unwrapped without leaving the native library.
 */
public final class CipherAsymRSA_ECB_PKCS1Padding extends CipherSpi
{
  /**
   * Set by an encrypt or wrap init and nulled by a decrypt or unwrap init, and the other way
   * round.
   */
  private CCLEncryptionCtx encryptionCtx;
  private CCLDecryptionCtx decryptionCtx;
  /**
   * Modulus length in bytes, for example 256 for a 2048-bit key; it bounds both input and output.
   */
  private int modulusSize;
  /**
   * Collects update input until doFinal and is reused for the next message.
   */
  private final Buffer data = new Buffer();

  @Override
  protected void engineSetMode(
    String mode)
  throws NoSuchAlgorithmException
  {
    if (!mode.equalsIgnoreCase("ECB"))
    {
      throw new NoSuchAlgorithmException("Unsupported mode " + mode);
    }
  }

  @Override
  protected void engineSetPadding(
    String padding)
  throws NoSuchPaddingException
  {
    if (!padding.equalsIgnoreCase("PKCS1Padding"))
    {
      throw new NoSuchPaddingException("Unsupported padding " + padding);
    }
  }

  @Override
  protected int engineGetBlockSize()
  {
    // Zero tells the JCA that RSA is not treated as a block cipher.
    return 0;
  }

  @Override
  protected int engineGetOutputSize(
    int inputLen)
  {
    // One modulus length always suffices, whatever the input, so this is an upper bound;
    // decryption can return fewer bytes.
    return modulusSize;
  }

  @Override
  protected byte[] engineGetIV()
  {
    return null;
  }

  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    return null;
  }

  @Override
  protected void engineInit(
    int opmode,
    Key key,
    SecureRandom random)
  throws InvalidKeyException
  {
    // Keeps whichever native key was used, so the modulus can be read below.
    CCLObject cclKey;
    try
    {
      // Mode and key type must agree; for example, a private key with ENCRYPT_MODE ends in the
      // error branch.
      if ((opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) && key instanceof PublicKey)
      {
        CCLPublicKey publicKey = CCLPublicKey.create((PublicKey) key);
        encryptionCtx = CCLEncryptionCtx.create(CCLAlgParamEncryption.create("RSA;PKCS1"));
        encryptionCtx.init(publicKey);
        decryptionCtx = null;
        cclKey = publicKey;
      }
      else if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && key instanceof PrivateKey)
      {
        CCLPrivateKey privateKey = CCLPrivateKey.create((PrivateKey) key);
        decryptionCtx = CCLDecryptionCtx.create(CCLAlgParamEncryption.create("RSA;PKCS1"));
        decryptionCtx.init(privateKey);
        encryptionCtx = null;
        cclKey = privateKey;
      }
      else
      {
        throw new InvalidKeyException("A public key encrypts and wraps, a private key decrypts and unwraps");
      }
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // The fixed "RSA;PKCS1" name is not caller input, so its rejection is reported as a
      // ProviderException.
      throw new ProviderException(e);
    }
    // Rounds bits up to bytes: a 2047-bit modulus gives (2047 + 7) / 8 = 256.
    modulusSize = (cclKey.getBigIntegerProperty("rsa.modulus").bitLength() + 7) / 8;
    // Drops input left over from an earlier, unfinished use.
    data.reset();
  }

  @Override
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameterSpec params,
    SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (null != params)
    {
      throw new InvalidAlgorithmParameterException("Parameters not supported");
    }
    engineInit(opmode, key, random);
  }

  @Override
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameters params,
    SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (null != params)
    {
      throw new InvalidAlgorithmParameterException("Parameters not supported");
    }
    engineInit(opmode, key, random);
  }

  @Override
  protected byte[] engineUpdate(
    byte[] input,
    int inputOffset,
    int inputLen)
  {
    // Nothing is produced before doFinal, so update returns empty output here and a count of 0
    // below.
    data.add(input, inputOffset, inputLen);
    return new byte[0];
  }

  @Override
  protected int engineUpdate(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
  {
    data.add(input, inputOffset, inputLen);
    return 0;
  }

  @Override
  protected byte[] engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen)
  throws IllegalBlockSizeException, BadPaddingException
  {
    // Sized for the largest result; the copy trims a shorter decryption result.
    byte[] output = new byte[modulusSize];
    try
    {
      return Arrays.copyOf(output, engineDoFinal(input, inputOffset, inputLen, output, 0));
    }
    catch (ShortBufferException e)
    {
      throw new ProviderException(e);
    }
  }

  @Override
  protected int engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
  throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    if (output.length - outputOffset < modulusSize)
    {
      throw new ShortBufferException("Output buffer too short");
    }
    if (inputLen > 0)
    {
      data.add(input, inputOffset, inputLen);
    }
    // PKCS#1 v1.5 encryption padding needs at least 11 bytes, so a 256-byte modulus takes at most
    // 245 data bytes. Ciphertext to decrypt may use the full modulus length.
    int max = null != encryptionCtx ? modulusSize - 11 : modulusSize;
    if (data.length() > max)
    {
      // Cleared before throwing, so the rejected input does not carry over into the next message.
      data.reset();
      throw new IllegalBlockSizeException("Data must not be longer than " + max + " bytes");
    }
    try
    {
      // Passes the backing array with an explicit length, so the buffer is not copied.
      return null != encryptionCtx
        ? encryptionCtx.encrypt(data.get(), 0, data.length(), output, outputOffset)
        : decryptionCtx.decrypt(data.get(), 0, data.length(), output, outputOffset);
    }
    finally
    {
      // Runs even when the native call throws, for example with BadPaddingException on decryption.
      data.reset();
    }
  }

  @Override
  protected byte[] engineWrap(
    Key key)
  throws IllegalBlockSizeException, InvalidKeyException
  {
    // A secret key held natively is encrypted through its native object, so its bytes never reach
    // Java. This needs an encrypt or wrap init, because it uses encryptionCtx.
    CCLSecretKey cclKey = CCLSecretKey.wrap(key);
    if (null != cclKey)
    {
      byte[] output = new byte[modulusSize];
      return Arrays.copyOf(output, encryptionCtx.encryptKey(cclKey, output, 0));
    }
    byte[] encoded = key.getEncoded();
    if (null == encoded)
    {
      throw new InvalidKeyException("The key has no encoding");
    }
    try
    {
      // Any other key is encrypted from its encoding like ordinary data; wrap cannot declare
      // BadPaddingException, so that exception becomes InvalidKeyException.
      return engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException(e);
    }
  }

  @Override
  protected Key engineUnwrap(
    byte[] wrappedKey,
    String wrappedKeyAlgorithm,
    int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException
  {
    // Only the key type is checked; wrappedKeyAlgorithm is never passed on.
    if (wrappedKeyType != Cipher.SECRET_KEY)
    {
      throw new InvalidKeyException("Only secret keys are unwrapped");
    }
    // The native context turns the ciphertext straight into a key object. This needs a decrypt or
    // unwrap init.
    return decryptionCtx.decryptKey(wrappedKey, 0, wrappedKey.length);
  }
}
