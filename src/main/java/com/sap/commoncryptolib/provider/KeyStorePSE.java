/*
 * Exposes a PSE as a read-only Java key store, with CCLKeyStorePSE parsing the bytes and password
 * given to engineLoad. engineLoad fills the fields: at most one key entry, named after the own
 * certificate's subject, plus one certificate entry per trusted certificate, named after its
 * subject and kept in the order the PSE returns them. Each lookup first asks engineIsKeyEntry and
 * then the trusted map, so the key entry is checked before any trusted certificate. Lookups find
 * nothing until a non-null stream has been loaded. Every method that would add, delete or store
 * entries throws.
 */
package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only key store over a PSE that the native library opens: one key entry (the own private
 * key, its certificate and chain) and one certificate entry per trusted certificate, each under
 * the subject name of its certificate. What would change or store the PSE throws.
 */
public final class KeyStorePSE extends KeyStoreSpi
{
  /**
   * Null when no own certificate was loaded; each key-entry check tests it, so privateKey,
   * ownCertificate, chain and creationDate are reachable only while it is set.
   */
  private String keyAlias;
  private PrivateKeyGeneric privateKey;
  private Certificate ownCertificate;
  private Certificate[] chain;
  private Date creationDate;
  /**
   * Insertion order is the PSE's order, which fixes the order of engineAliases and the scan in
   * engineGetCertificateAlias.
   */
  private final Map<String, Certificate> trusted = new LinkedHashMap<String, Certificate>();
  
  /**
   * The alias is the subject distinguished name in RFC 2253 form; the cast throws
   * ClassCastException for a certificate that is not X.509.
   */
  private static String alias(
    Certificate certificate)
  {
    return ((X509Certificate) certificate).getSubjectX500Principal().getName();
  }

  @Override
  public void engineLoad(
    InputStream stream,
    char[] password)
  throws IOException, CertificateException
  {
    // Clearing before the null check means a null stream leaves an empty store, so engineSize
    // gives 0.
    keyAlias = null;
    trusted.clear();
    if (null == stream)
    {
      return;
    }
    CCLKeyStorePSE pse;
    try
    {
      // The whole stream is read into memory first. A parse failure becomes an IOException whose
      // cause is an UnrecoverableKeyException, the form that KeyStore.load callers check for a
      // wrong password.
      pse = CCLKeyStorePSE.create(stream.readAllBytes(), password);
    }
    catch (KeyStoreException e)
    {
      throw new IOException(e.getMessage(), new UnrecoverableKeyException(e.getMessage()));
    }
    try
    {
      ownCertificate = pse.getOwnCertificate();
      if (null != ownCertificate)
      {
        keyAlias = alias(ownCertificate);
        // The key's algorithm comes from the certificate's public key, so an EC certificate yields
        // "EC".
        privateKey = new PrivateKeyGeneric(pse.getPrivateKey(), ownCertificate.getPublicKey().getAlgorithm());
        chain = pse.getOwnCertificateChain();
        creationDate = pse.GetCreationDate();
      }
      for (Certificate certificate : pse.GetTrustedCertificates())
      {
        // With duplicate subject names, the first certificate keeps the alias and later ones are
        // dropped.
        trusted.putIfAbsent(alias(certificate), certificate);
      }
    }
    catch (KeyStoreException | ParseException e)
    {
      throw new IOException(e);
    }
  }

  @Override
  public Key engineGetKey(
    String alias,
    char[] password)
  {
    // The password is ignored, because the key stays inside the native library.
    return engineIsKeyEntry(alias) ? privateKey : null;
  }

  @Override
  public Certificate[] engineGetCertificateChain(
    String alias)
  {
    // A copy is returned so that callers cannot reorder the stored chain.
    return engineIsKeyEntry(alias) ? chain.clone() : null;
  }

  @Override
  public Certificate engineGetCertificate(
    String alias)
  {
    return engineIsKeyEntry(alias) ? ownCertificate : trusted.get(alias);
  }

  @Override
  public Date engineGetCreationDate(
    String alias)
  {
    // The PSE has a single creation date, and it is given for every alias, trusted ones included.
    return engineContainsAlias(alias) ? creationDate : null;
  }

  @Override
  public void engineSetKeyEntry(
    String alias,
    Key key,
    char[] password,
    Certificate[] chain)
  throws KeyStoreException
  {
    throw new KeyStoreException("A PSE is read-only");
  }

  @Override
  public void engineSetKeyEntry(
    String alias,
    byte[] key,
    Certificate[] chain)
  throws KeyStoreException
  {
    throw new KeyStoreException("A PSE is read-only");
  }

  @Override
  public void engineSetCertificateEntry(
    String alias,
    Certificate cert)
  throws KeyStoreException
  {
    throw new KeyStoreException("A PSE is read-only");
  }

  @Override
  public void engineDeleteEntry(
    String alias)
  throws KeyStoreException
  {
    throw new KeyStoreException("A PSE is read-only");
  }

  @Override
  public void engineStore(
    OutputStream stream,
    char[] password)
  throws IOException
  {
    throw new IOException("A PSE is read-only");
  }

  @Override
  public Enumeration<String> engineAliases()
  {
    // The key alias comes first, then the trusted aliases in PSE order.
    List<String> aliases = new ArrayList<String>();
    if (null != keyAlias)
    {
      aliases.add(keyAlias);
    }
    aliases.addAll(trusted.keySet());
    return Collections.enumeration(aliases);
  }

  @Override
  public boolean engineContainsAlias(
    String alias)
  {
    return engineIsKeyEntry(alias) || engineIsCertificateEntry(alias);
  }

  @Override
  public int engineSize()
  {
    return (null != keyAlias ? 1 : 0) + trusted.size();
  }

  @Override
  public boolean engineIsKeyEntry(
    String alias)
  {
    return null != keyAlias && keyAlias.equals(alias);
  }

  @Override
  public boolean engineIsCertificateEntry(
    String alias)
  {
    return trusted.containsKey(alias);
  }

  @Override
  public String engineGetCertificateAlias(
    Certificate cert)
  {
    // keyAlias is tested first, so the own certificate is compared only when a key entry exists.
    // After that, the first trusted match in insertion order wins.
    if (null != keyAlias && ownCertificate.equals(cert))
    {
      return keyAlias;
    }
    for (Map.Entry<String, Certificate> entry : trusted.entrySet())
    {
      if (entry.getValue().equals(cert))
      {
        return entry.getKey();
      }
    }
    return null;
  }
}
