/*
 * Keeps the entries in memory, in insertion order, and moves the whole store as one byte stream
 * through engineStore and engineLoad. The stream holds a header, then each entry tagged 1 for a
 * wrapped private key with its chain, 2 for a trusted certificate or 3 for a serialized sealed
 * secret key, then a 20-byte keyed SHA-1 of everything before it. Secret keys are sealed through
 * SealCipher, a CipherSpi backed by the native password-based key derivation.
 */
package com.sap.commoncryptolib.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JCEKS key store format that the JDK's keytool reads and writes: private key entries with
 * their chains, trusted certificates and secret keys, followed by a keyed SHA-1 of the whole.
 * Private keys are protected and secret keys sealed with PBEWithMD5AndTripleDES, both in the
 * native library; aliases are kept in lower case.
 */
public final class KeyStoreJCEKS extends KeyStoreSpi
{
  /**
   * Magic and version open the body; the entry count follows them.
   */
  private static final int MAGIC = 0xcececece;
  private static final int VERSION = 2;
  private static final String KEY_PROTECTOR = "1.3.6.1.4.1.42.2.19.1";
  private static final String PBE = "PBEWithMD5AndTripleDES";
  /**
   * Used only when sealing a new secret key. Opening a key uses the count stored with it.
   */
  private static final int ITERATIONS = 200000;
  // The class that the JDK's JCEKS expects a sealed secret key to be serialized as
  private static final String JDK_SEALED = "com.sun.crypto.provider.SealedObjectForKeyProtector";
  
  /**
   * Each path that builds an entry sets only one of protectedKey, cert or sealedKey. That choice
   * decides the stored tag and the answers of engineIsKeyEntry and engineIsCertificateEntry.
   * engineLoad replaces date with the stored time.
   */
  private static final class Entry
  {
    Date date = new Date();
    byte[] protectedKey;   // private key entry, with chain
    Certificate[] chain;
    Certificate cert;      // trusted certificate entry
    SealedObject sealedKey; // secret key entry
  }
  
  /**
   * Keys are lower-cased aliases, except after engineLoad, which puts aliases as read. Insertion
   * order decides both the write order in engineStore and the order of engineAliases.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
  
  /**
   * Gives access to the parameters of a sealed key and is serialized under the JDK's class name.
   */
  private static final class Sealed extends SealedObject
  {
    private static final long serialVersionUID = 1L;
    
    /**
     * Goes through SealedObject's protected copy constructor, which exposes the protected
     * encodedParams field to params().
     */
    Sealed(SealedObject sealedObject)
    {
      super(sealedObject);
    }
    
    /**
     * The encoded PBE parameters of the sealed key, holding the salt and iteration count that
     * engineGetKey decodes.
     */
    byte[] params()
    {
      return encodedParams;
    }
  }
  
  /**
   * PBEWithMD5AndTripleDES on the native key derivation, as the cipher that seals and opens a
   * secret key entry.
   */
  private static final class SealCipher extends CipherSpi
  {
    private final CCLKDFCtx kdfCtx;
    private final AlgorithmParameters params;
    private boolean encrypt;
    
    /**
     * Derives the key from the password at once, so a wrong password shows up only later as a
     * failed decrypt. params records salt and iterations, and SealedObject stores them with the
     * sealed data.
     */
    SealCipher(byte[] salt, int iterations, char[] password) throws GeneralSecurityException, IOException
    {
      CCLAlgParamKDF kdf = CCLAlgParamKDF.create(PBE, salt);
      kdf.setIterationCount(iterations);
      kdfCtx = CCLKDFCtx.create(kdf);
      if (null == kdfCtx)
      {
        throw new UnrecoverableKeyException("Invalid sealing parameters");
      }
      kdfCtx.deriveKey(password);
      params = AlgorithmParameters.getInstance(PBE);
      params.init(new PBEParameterSpec(salt, iterations));
    }
    
    javax.crypto.Cipher cipher(int opmode) throws GeneralSecurityException
    {
      // Cipher's protected constructor is reached through an anonymous subclass. The one-byte key
      // only satisfies init: engineInit reads just the mode, and the real key is the derived one.
      javax.crypto.Cipher cipher = new javax.crypto.Cipher(this, SAPJCE.getInstance(), PBE) {};
      cipher.init(opmode, new SecretKeySpec(new byte[1], PBE));
      return cipher;
    }
    
    protected void engineSetMode(String mode) {}
    protected void engineSetPadding(String padding) {}
    /**
     * An 8-byte block, and output sizes of one block more, suit triple DES with padding.
     * engineDoFinal still returns whatever length the native call gives.
     */
    protected int engineGetBlockSize() { return 8; }
    protected int engineGetOutputSize(int inputLen) { return inputLen + 8; }
    protected byte[] engineGetIV() { return null; }
    protected AlgorithmParameters engineGetParameters() { return params; }
    
    protected void engineInit(int opmode, Key key, SecureRandom random)
    {
      encrypt = opmode == javax.crypto.Cipher.ENCRYPT_MODE;
    }
    
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    {
      engineInit(opmode, key, random);
    }
    
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    {
      engineInit(opmode, key, random);
    }
    
    /**
     * Only whole-buffer doFinal works. SealedObject and getObject pass the complete data to
     * doFinal.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
      throw new UnsupportedOperationException();
    }
    
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
      throw new UnsupportedOperationException();
    }
    
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException
    {
      byte[] data = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
      byte[] result = encrypt ? kdfCtx.encrypt(data) : kdfCtx.decrypt(data);
      // A null native result is treated as a failed decryption.
      if (null == result)
      {
        throw new BadPaddingException("Wrong password or damaged key");
      }
      return result;
    }
    
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws BadPaddingException
    {
      byte[] result = engineDoFinal(input, inputOffset, inputLen);
      // output must have room for the whole result from outputOffset on.
      System.arraycopy(result, 0, output, outputOffset, result.length);
      return result.length;
    }
  }
  
  private static String lowerCaseAlias(
    String alias)
  {
    return alias.toLowerCase(Locale.ENGLISH);
  }
  
  private Entry entry(
    String alias)
  {
    return entries.get(lowerCaseAlias(alias));
  }

  @Override
  public Key engineGetKey(
    String alias,
    char[] password)
  throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    Entry entry = entry(alias);
    try
    {
      // A private key is unwrapped natively with the password, and its algorithm is taken from the
      // chain's first certificate. A secret key is opened with a SealCipher rebuilt from its
      // stored salt and iteration count. A certificate entry or an unknown alias gives null.
      if (null != entry && null != entry.protectedKey)
      {
        CCLPrivateKey key = CCLPrivateKey.unwrapKey(entry.protectedKey, password);
        return new PrivateKeyGeneric(key, entry.chain[0].getPublicKey().getAlgorithm());
      }
      if (null != entry && null != entry.sealedKey)
      {
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
        params.init(new Sealed(entry.sealedKey).params());
        PBEParameterSpec spec = params.getParameterSpec(PBEParameterSpec.class);
        SealCipher open = new SealCipher(spec.getSalt(), spec.getIterationCount(), password);
        return (Key) entry.sealedKey.getObject(open.cipher(javax.crypto.Cipher.DECRYPT_MODE));
      }
    }
    catch (NoSuchAlgorithmException | UnrecoverableKeyException e)
    {
      throw e;
    }
    catch (GeneralSecurityException | IOException | ClassNotFoundException | RuntimeException e)
    {
      // Any other failure is wrapped as UnrecoverableKeyException with its cause kept. This
      // covers, for example, a BadPaddingException from a wrong password, or a deserialization
      // error.
      throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
    }
    return null;
  }

  @Override
  public Certificate[] engineGetCertificateChain(
    String alias)
  {
    Entry entry = entry(alias);
    return null == entry || null == entry.chain ? null : entry.chain.clone();
  }

  @Override
  public Certificate engineGetCertificate(
    String alias)
  {
    Entry entry = entry(alias);
    if (null == entry)
    {
      return null;
    }
    // A secret key entry has neither chain nor cert, so it gives null.
    return null != entry.chain && entry.chain.length > 0 ? entry.chain[0] : entry.cert;
  }

  @Override
  public Date engineGetCreationDate(
    String alias)
  {
    Entry entry = entry(alias);
    return null == entry ? null : new Date(entry.date.getTime());
  }

  @Override
  public void engineSetKeyEntry(
    String alias,
    Key key,
    char[] password,
    Certificate[] chain)
  throws KeyStoreException
  {
    // The alias is replaced only after wrapping or sealing succeeds, so a failure leaves the store
    // unchanged.
    Entry entry = new Entry();
    try
    {
      if (key instanceof PrivateKey)
      {
        if (null == chain || 0 == chain.length)
        {
          throw new KeyStoreException("A private key needs its certificate chain");
        }
        // The key is re-created in the native library and wrapped with the password under
        // KEY_PROTECTOR. The chain array is copied, so later changes to the caller's array do not
        // reach the store.
        entry.protectedKey = CCLPrivateKey.create((PrivateKey) key).wrapKey(password, KEY_PROTECTOR);
        entry.chain = chain.clone();
      }
      else if (key instanceof SecretKey)
      {
        // A fresh random 8-byte salt per key, so two keys sealed with one password still differ.
        byte[] salt = new byte[8];
        CCLRNGCtx.getInstance().get(salt);
        SealCipher seal = new SealCipher(salt, ITERATIONS, password);
        // Only the encoded bytes and the algorithm name, copied into a SecretKeySpec, are
        // serialized and sealed.
        entry.sealedKey = new SealedObject(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()),
          seal.cipher(javax.crypto.Cipher.ENCRYPT_MODE));
      }
      else
      {
        throw new KeyStoreException("Only private and secret keys are stored");
      }
    }
    catch (GeneralSecurityException | IOException | RuntimeException e)
    {
      // RuntimeExceptions from native calls are also wrapped as KeyStoreException.
      throw e instanceof KeyStoreException ? (KeyStoreException) e : new KeyStoreException(e.getMessage(), e);
    }
    entries.put(lowerCaseAlias(alias), entry);
  }

  @Override
  public void engineSetKeyEntry(
    String alias,
    byte[] key,
    Certificate[] chain)
  throws KeyStoreException
  {
    if (null == chain || 0 == chain.length)
    {
      throw new KeyStoreException("A private key needs its certificate chain");
    }
    Entry entry = new Entry();
    // The bytes are taken as already protected and are written out unchanged by engineStore.
    entry.protectedKey = key.clone();
    entry.chain = chain.clone();
    entries.put(lowerCaseAlias(alias), entry);
  }

  @Override
  public void engineSetCertificateEntry(
    String alias,
    Certificate cert)
  throws KeyStoreException
  {
    Entry old = entry(alias);
    // A certificate may fill a new alias or replace a certificate entry, but never a key entry.
    if (null != old && null == old.cert)
    {
      throw new KeyStoreException("Cannot overwrite a key entry with a certificate");
    }
    Entry entry = new Entry();
    entry.cert = cert;
    entries.put(lowerCaseAlias(alias), entry);
  }

  @Override
  public void engineDeleteEntry(
    String alias)
  {
    entries.remove(lowerCaseAlias(alias));
  }

  @Override
  public Enumeration<String> engineAliases()
  {
    return Collections.enumeration(entries.keySet());
  }

  @Override
  public boolean engineContainsAlias(
    String alias)
  {
    return null != entry(alias);
  }

  @Override
  public int engineSize()
  {
    return entries.size();
  }

  @Override
  public boolean engineIsKeyEntry(
    String alias)
  {
    Entry entry = entry(alias);
    // Secret key entries have no cert, so they count as key entries too.
    return null != entry && null == entry.cert;
  }

  @Override
  public boolean engineIsCertificateEntry(
    String alias)
  {
    Entry entry = entry(alias);
    return null != entry && null != entry.cert;
  }

  @Override
  public String engineGetCertificateAlias(
    Certificate cert)
  {
    for (Map.Entry<String, Entry> e : entries.entrySet())
    {
      // The first alias in insertion order whose trusted certificate, or first chain certificate,
      // equals cert wins.
      if (cert.equals(e.getValue().cert) || null != e.getValue().chain && cert.equals(e.getValue().chain[0]))
      {
        return e.getKey();
      }
    }
    return null;
  }
  
  /**
   * SHA-1, through this provider's own hash, of the password's UTF-16 bytes, "Mighty Aphrodite"
   * and the data.
   */
  private static byte[] keyedHash(
    char[] password,
    byte[] data,
    int length)
  {
    CCLHashCtx hash = CCLHashCtx.create(CCLAlgParamHash.SHA1);
    // Two bytes per char, high byte first, so "ab" becomes 00 61 00 62. The bytes are zeroed once
    // hashed.
    byte[] passwordBytes = new byte[2 * password.length];
    for (int i = 0; i < password.length; i++)
    {
      passwordBytes[2 * i] = (byte) (password[i] >> 8);
      passwordBytes[2 * i + 1] = (byte) password[i];
    }
    hash.more(passwordBytes, 0, passwordBytes.length);
    Arrays.fill(passwordBytes, (byte) 0);
    byte[] extra = "Mighty Aphrodite".getBytes(StandardCharsets.UTF_8);
    hash.more(extra, 0, extra.length);
    // Only the first length bytes count, which lets engineLoad hash the body without the trailing
    // digest.
    hash.more(data, 0, length);
    return hash.getValue();
  }
  
  private static void writeCertificate(
    DataOutputStream out,
    Certificate cert)
  throws IOException, CertificateException
  {
    byte[] encoded = cert.getEncoded();
    // Type in modified UTF-8, a four-byte length, then the encoding; readCertificate reads them in
    // the same order.
    out.writeUTF(cert.getType());
    out.writeInt(encoded.length);
    out.write(encoded);
  }
  
  private static Certificate readCertificate(
    DataInputStream in)
  throws IOException, CertificateException
  {
    CertificateFactory factory = CertificateFactory.getInstance(in.readUTF());
    return factory.generateCertificate(new ByteArrayInputStream(in.readNBytes(in.readInt())));
  }

  @Override
  public void engineStore(
    OutputStream stream,
    char[] password)
  throws IOException, CertificateException
  {
    // The body is built in memory because the trailing hash covers all of it.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    out.writeInt(MAGIC);
    out.writeInt(VERSION);
    out.writeInt(entries.size());
    for (Map.Entry<String, Entry> e : entries.entrySet())
    {
      Entry entry = e.getValue();
      out.writeInt(null != entry.protectedKey ? 1 : null != entry.cert ? 2 : 3);
      out.writeUTF(e.getKey());
      out.writeLong(entry.date.getTime());
      if (null != entry.protectedKey)
      {
        out.writeInt(entry.protectedKey.length);
        out.write(entry.protectedKey);
        out.writeInt(entry.chain.length);
        for (Certificate cert : entry.chain)
        {
          writeCertificate(out, cert);
        }
      }
      else if (null != entry.cert)
      {
        writeCertificate(out, entry.cert);
      }
      else
      {
        // A new object stream per entry writes its own stream header, matching the new
        // ObjectInputStream that engineLoad opens per entry.
        ObjectOutputStream objects = new ObjectOutputStream(out)
        {
          @Override
          protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException
          {
            try
            {
              // Sealed is described under the JDK class's name, so the JDK's own JCEKS can read
              // the entry back. If that class cannot be loaded, storing fails with IOException.
              super.writeClassDescriptor(desc.forClass() == Sealed.class ? ObjectStreamClass.lookup(Class.forName(JDK_SEALED)) : desc);
            }
            catch (ClassNotFoundException x)
            {
              throw new IOException(x);
            }
          }
        };
        objects.writeObject(new Sealed(entry.sealedKey));
        // Moves the object stream's buffered bytes into out before the next entry is written.
        objects.flush();
      }
    }
    out.flush();
    byte[] data = body.toByteArray();
    stream.write(data);
    // password must not be null here, because keyedHash reads its length.
    stream.write(keyedHash(password, data, data.length));
    stream.flush();
  }

  @Override
  public void engineLoad(
    InputStream stream,
    char[] password)
  throws IOException, CertificateException
  {
    // Clearing first means that a null stream gives an empty store.
    entries.clear();
    if (null == stream)
    {
      return;
    }
    byte[] data = stream.readAllBytes();
    // The last 20 bytes are the SHA-1. Magic, version and count need 12 bytes, so a 31-byte input
    // leaves 11 and is rejected.
    int length = data.length - 20;
    if (length < 12)
    {
      throw new IOException("Invalid keystore format");
    }
    // A null password skips the integrity check entirely. MessageDigest.isEqual takes time that
    // does not depend on where the digests differ.
    if (null != password
        && !MessageDigest.isEqual(keyedHash(password, data, length), Arrays.copyOfRange(data, length, data.length)))
    {
      throw new IOException("Keystore was tampered with, or password was incorrect",
        new UnrecoverableKeyException("Password verification failed"));
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
    if (in.readInt() != MAGIC || in.readInt() != VERSION)
    {
      throw new IOException("Invalid keystore format");
    }
    for (int count = in.readInt(); count > 0; count--)
    {
      Entry entry = new Entry();
      int tag = in.readInt();
      String alias = in.readUTF();
      entry.date = new Date(in.readLong());
      if (1 == tag)
      {
        entry.protectedKey = in.readNBytes(in.readInt());
        entry.chain = new Certificate[in.readInt()];
        for (int i = 0; i < entry.chain.length; i++)
        {
          entry.chain[i] = readCertificate(in);
        }
      }
      else if (2 == tag)
      {
        entry.cert = readCertificate(in);
      }
      else if (3 == tag)
      {
        ObjectInputStream objects = new ObjectInputStream(in);
        // Only SealedObject classes, byte arrays and strings pass. Checks that carry no class are
        // left undecided, and everything else is rejected.
        objects.setObjectInputFilter(info -> null == info.serialClass() || info.serialClass() == byte[].class
          || info.serialClass() == String.class || SealedObject.class.isAssignableFrom(info.serialClass())
          ? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED);
        try
        {
          entry.sealedKey = (SealedObject) objects.readObject();
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
          throw new IOException("Invalid secret key entry", e);
        }
      }
      else
      {
        throw new IOException("Unrecognized keystore entry: " + tag);
      }
      // A repeated alias in the stream overwrites the entry read earlier.
      entries.put(alias, entry);
    }
  }
}
