package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base for all signature engines. Without a hash context every input byte is buffered and passed
 * whole at sign or verify time.
 */
abstract class Signature extends SignatureSpi
{
  protected CCLPrivateKey privateKey;
  protected CCLPublicKey publicKey;
  
  protected CCLAlgParamSignature algParamSignature;
  
  // The context object used for signature creation
  protected CCLSignatureCtx signatureCtx;
  
  // The context object used for signature verification
  protected CCLVerificationCtx verificationCtx;
  
  // The buffer holding the data over which the signature is calculated
  protected Buffer data;
  
  // The hash context used for computation of a hash over the data
  // if set (i.e. that is the case for pre-hash algorithms),
  // the CCL signing / verifying functions for hashed data are used 
  protected CCLHashCtx hashCtx = null;
  
  protected Signature(
    CCLAlgParamSignature algParamSignature)
  {
    data = new Buffer();
    this.algParamSignature = algParamSignature;
  }
  
  protected Signature(
    CCLAlgParamSignature algParamSignature,
    CCLAlgParamHash algParamHash)
  {
    data = new Buffer();
    hashCtx = CCLHashCtx.create(algParamHash);
    this.algParamSignature = algParamSignature;
  }
  
  /**
   * Each init builds a fresh context and clears buffered data and hash state, so bytes fed before
   * a re-init are dropped.
   */
  protected void engineInitVerify(
    PublicKey key)
  throws InvalidKeyException
  {
    publicKey = CCLPublicKey.create(key);  
    verificationCtx = CCLVerificationCtx.create(
      algParamSignature);
    verificationCtx.init(publicKey);
    data.reset();
    if (null != hashCtx) hashCtx.reset();
  }

  protected void engineInitSign(
    PrivateKey key)
  throws InvalidKeyException
  {
    privateKey = CCLPrivateKey.create(key);
    signatureCtx = CCLSignatureCtx.create(
      algParamSignature);
    signatureCtx.init(privateKey);
    data.reset();
    if (null != hashCtx) hashCtx.reset();
  }
  
  protected void engineUpdate(
    byte b)
  throws SignatureException
  {
    if (null != hashCtx) {
      hashCtx.more(new byte[] {b}, 0, 1);
    } else {
      data.add(b);
    }
  }

  protected void engineUpdate(
    byte[] data,
    int off,
    int len)
  throws SignatureException
  {
    if (null != hashCtx) {
      hashCtx.more(data, off, len);
    } else {
      this.data.add(data, off, len);
    }
  }
  
  protected byte[] engineSign()
  throws SignatureException
  {
    // The signature is written at offset 0 of a buffer created with 1024. The count returned by
    // the CCL call is passed to get to give the result.
    Buffer signature = new Buffer(1024);
    if (null != hashCtx) {
      return signature.get(signatureCtx.signHash(hashCtx, signature.get(), 0));
    } else {
      // The buffered data is used up, as a sign leaves the engine as after initSign.
      int n = signatureCtx.sign(data.get(), 0, data.length(), signature.get(), 0);
      data.reset();
      return signature.get(n);
    }
  }

  protected boolean engineVerify(
    byte[] signature)
  throws SignatureException
  {
    if (null != hashCtx) {
      // The whole signature array is verified, from offset 0 to its length.
      return verificationCtx.verifyHash(
        hashCtx, signature, 0, signature.length);
    } else {
      boolean verified = verificationCtx.verify(
        data.get(), 0, data.length(), signature, 0, signature.length);
      data.reset();
      return verified;
    }
  }

  /**
   * InvalidParameterException is unchecked, so it can be thrown here although
   * InvalidAlgorithmParameterException is the declared type.
   */
  protected void engineSetParameter(
    AlgorithmParameterSpec params)
  throws InvalidAlgorithmParameterException
  {
    throw new InvalidParameterException("Parameters not supported");
  }

  protected void engineSetParameter(
    String param,
    Object value)
  throws InvalidParameterException
  {
    throw new InvalidParameterException("Parameters not supported");
  }

  protected Object engineGetParameter(
    String param)
  throws InvalidParameterException
  {
    throw new InvalidParameterException("Parameters not supported");
  }

}
