/*
 * Registers a JCA provider whose engines are backed by a native library reached through CCL. The
 * native library is loaded once, CCL.initialize runs while no provider instance exists, and then
 * algorithm names are mapped to engine class names. The load flag, the library file path, the FIPS
 * flag and the last built instance are static and shared by every construction route. The static
 * initProviderWith methods must run before any constructor, since they refuse to run once an
 * instance exists. The property getters query CCL and throw until an instance exists.
 */
package com.sap.commoncryptolib.provider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Provider;
import java.security.ProviderException;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

public final class SAPJCE extends Provider
{
  /**
   * Set once the native library is loaded, either by the Android static block or by initProvider.
   * It stops the library from being loaded twice and makes initProviderWithFIPSAndLibraryPath
   * refuse to run.
   */
  private static transient boolean isNativeLibraryLoaded = false;
  /**
   * Full file path of the loaded library. It stays null when the library was loaded by name, and
   * CCL.initialize and the log then receive null.
   */
  private static transient String libsapcryptoPath = null;
  /**
   * Last provider built by a constructor or an init method. While it is null, initProvider calls
   * CCL.initialize and the property getters throw.
   */
  private static transient SAPJCE instance = null;
  /**
   * FIPS flag shared by all constructors: once the string constructor or an init method sets it,
   * the no-argument constructor reuses it.
   */
  private static transient boolean bFIPS = false;
  
  /**
   * Algorithm name under which the Diffie-Hellman engines are registered below.
   */
  public static final String DHAlgName = "DiffieHellmanNoTLS";
  private static double SAPJCE_VERSION = 8.5;
  private static final long serialVersionUID = 7435253L;
  
  /**
   * On Android the library is loaded by name while the class loads. An Exception or a link error
   * here leaves the flag false, so initProvider tries the load again.
   */
  static
  {
    try
    {
      String platform = System.getProperty("java.runtime.name");
      if (null != platform && platform.equalsIgnoreCase("android runtime"))
      {
        System.loadLibrary("sapcrypto");
        isNativeLibraryLoaded = true;
      }
      
    }
    catch(Exception | UnsatisfiedLinkError e)
    {
      isNativeLibraryLoaded = false;
    }
  }
  
  /**
   * Accepts an empty string, enableFIPS alone, a library directory, or a directory followed by a
   * space and enableFIPS. args must not be null, because it is trimmed first.
   */
  public SAPJCE(String args)
  {
    super("SAPJCE", // Provider name
          SAPJCE_VERSION, // The version of the SAPJCE
          "CommonCryptoLib SAPJCE provider");
    
    String libPath = null;
    args = args.trim();
    
    if (!args.isEmpty())
    {
      if (args.equalsIgnoreCase("enableFIPS"))
      {
        bFIPS = true;
      }
      else
      {
        // The last space splits the path from the parameter: for "libs enableFIPS", sp is 4, the
        // parameter is enableFIPS and libPath is libs. After trim, sp is either -1 or above 0. A
        // path containing a space is accepted only when enableFIPS follows it; otherwise its last
        // word is read as a parameter and rejected.
        final int sp = args.lastIndexOf(" ");
        if (sp > 0)
        {
          String param = args.substring(sp, args.length()).trim();
          if (param.equalsIgnoreCase("enableFIPS"))
          {
            bFIPS = true;
            libPath = args.substring(0, sp).trim();
          }
          else
          {
            throw new ProviderException("Unsupported parameter: " + param + " (only enableFIPS is supported)");
          }
          
        }
        else
        {
          libPath = args;   
        }
      }  
    }
    
    // Native setup must come before registration. If it throws, the constructor fails and instance
    // keeps its previous value.
    initProvider(libPath, bFIPS);
    addSupportedProviderEngines();
    
    // instance is published only after setup and registration have both succeeded.
    synchronized (SAPJCE.class)
    {
      instance = this;
    }
  }
  
  /**
   * Loads the library by name unless it is already loaded, and uses whatever FIPS flag earlier
   * calls left, which is false by default.
   */
  public SAPJCE()
  {
    super("SAPJCE", // Provider name
          SAPJCE_VERSION, // The version of the SAPJCE
          "CommonCryptoLib SAPJCE provider");
  
    initProvider(null, bFIPS);
    addSupportedProviderEngines();
    
    synchronized (SAPJCE.class)
    {
      instance = this;
    }
  }
  
  /**
   * Maps each JCA service key, written as type, dot, algorithm, to the class name of its engine,
   * and the framework creates that class by name on lookup. Guarded entries are added only when
   * the matching CCLAlgParamHash or CCLAlgParamSignature constant is non-null, so a null constant
   * hides those algorithms. Ciphers, SecureRandom, key handling and TLS generators are registered
   * unconditionally.
   */
  private void addSupportedProviderEngines()
  {
    put("Cipher.AES", "com.sap.commoncryptolib.provider.CipherAES");
    put("Cipher.DES", "com.sap.commoncryptolib.provider.CipherDES");
    put("Cipher.DESede", "com.sap.commoncryptolib.provider.CipherDESede");
    
    // DEFAULT and AES256DRGB both name the same engine.
    put("SecureRandom.DEFAULT", "com.sap.commoncryptolib.provider.SecureRandomAES256DRGB");
    put("SecureRandom.AES256DRGB", "com.sap.commoncryptolib.provider.SecureRandomAES256DRGB");
    
    if (null != CCLAlgParamHash.MD5)
    {
      put("MessageDigest.MD5", "com.sap.commoncryptolib.provider.MessageDigestMD5");
      put("Mac.HmacMD5", "com.sap.commoncryptolib.provider.HMacMD5");
    }
    
    if (null != CCLAlgParamHash.SHA1)
    {
      put("MessageDigest.SHA", "com.sap.commoncryptolib.provider.MessageDigestSHA1");
      put("MessageDigest.SHA-1", "com.sap.commoncryptolib.provider.MessageDigestSHA1");
      put("Mac.HmacSHA1", "com.sap.commoncryptolib.provider.HMacSHA1");
    }
    
    if (null != CCLAlgParamHash.SHA224)
    {
      put("MessageDigest.SHA-224", "com.sap.commoncryptolib.provider.MessageDigestSHA224");
      put("Mac.HmacSHA224", "com.sap.commoncryptolib.provider.HMacSHA224");
    }
    
    if (null != CCLAlgParamHash.SHA256)
    {
      put("MessageDigest.SHA-256", "com.sap.commoncryptolib.provider.MessageDigestSHA256");
      put("Mac.HmacSHA256", "com.sap.commoncryptolib.provider.HMacSHA256");
    }
    if (null != CCLAlgParamHash.SHA384)
    {
      put("MessageDigest.SHA-384", "com.sap.commoncryptolib.provider.MessageDigestSHA384");
      put("Mac.HmacSHA384", "com.sap.commoncryptolib.provider.HMacSHA384");
    }
    if (null != CCLAlgParamHash.SHA512)
    {
      put("MessageDigest.SHA-512", "com.sap.commoncryptolib.provider.MessageDigestSHA512");
      put("Mac.HmacSHA512", "com.sap.commoncryptolib.provider.HMacSHA512");
    }
    
    put("Cipher.RSA/ECB/PKCS1Padding", "com.sap.commoncryptolib.provider.CipherAsymRSA_ECB_PKCS1Padding");
    if (null != CCLAlgParamSignature.RSA_NONE)
    {
      put("Signature.NONEwithRSA", "com.sap.commoncryptolib.provider.SignatureNONEwithRSA");
    }

    if (null != CCLAlgParamSignature.RSA_SHA1)
    {
      put("Signature.SHA1withRSA", "com.sap.commoncryptolib.provider.SignatureSHA1withRSA");  
    }
    
    if (null != CCLAlgParamSignature.RSA_SHA224)
    {
      put("Signature.SHA224withRSA", "com.sap.commoncryptolib.provider.SignatureSHA224withRSA");
    }
    
    if (null != CCLAlgParamSignature.RSA_SHA256)
    {
      put("Signature.SHA256withRSA", "com.sap.commoncryptolib.provider.SignatureSHA256withRSA");
    }
    
    if (null != CCLAlgParamSignature.RSA_SHA384)
    {
      put("Signature.SHA384withRSA", "com.sap.commoncryptolib.provider.SignatureSHA384withRSA");
    }
    
    if (null != CCLAlgParamSignature.RSA_SHA512)
    {
      put("Signature.SHA512withRSA", "com.sap.commoncryptolib.provider.SignatureSHA512withRSA");
    }
    
    if (null != CCLAlgParamSignature.ECDSA_NONE)
    {
      put("Signature.NONEwithECDSA", "com.sap.commoncryptolib.provider.SignatureNONEwithECDSA");  
    }
    
    if (null != CCLAlgParamSignature.ECDSA_SHA1)
    {
      put("Signature.SHA1withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA1withECDSA");  
    }
    
    if (null != CCLAlgParamSignature.ECDSA_SHA224)
    {
      put("Signature.SHA224withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA224withECDSA");
    }
    
    if (null != CCLAlgParamSignature.ECDSA_SHA256)
    {
      put("Signature.SHA256withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA256withECDSA");
    }
    
    if (null != CCLAlgParamSignature.ECDSA_SHA384)
    {
      put("Signature.SHA384withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA384withECDSA");
    }
    
    if (null != CCLAlgParamSignature.ECDSA_SHA512)
    {
      put("Signature.SHA512withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA512withECDSA");
    }
    
    put("AlgorithmParameters.EC", "com.sap.commoncryptolib.provider.AlgorithmParametersEC");
    put("AlgorithmParameterGenerator.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.AlgorithmParameterGeneratorDH");
    put("AlgorithmParameters.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.AlgorithmParametersDH");
    put("KeyAgreement.ECDH", "com.sap.commoncryptolib.provider.KeyAgreementECDH");
    put("KeyAgreement.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.KeyAgreementDH");
    put("KeyGenerator.SunTlsRsaPremasterSecret","com.sap.commoncryptolib.provider.TlsRsaPremasterSecretKeyGenerator");
    put("KeyGenerator.SunTlsMasterSecret", "com.sap.commoncryptolib.provider.TlsMasterSecretKeyGenerator");
    put("KeyGenerator.SunTlsKeyMaterial", "com.sap.commoncryptolib.provider.TlsKeyMaterialKeyGenerator");
    put("KeyGenerator.SunTlsPrf", "com.sap.commoncryptolib.provider.TlsPrfKeyGenerator");
    put("KeyGenerator.AES", "com.sap.commoncryptolib.provider.KeyGeneratorAES");
    put("KeyGenerator.DESede", "com.sap.commoncryptolib.provider.KeyGeneratorDESEDE");
    // Alias entry: a request for a TripleDES key generator resolves to the DESede entry above.
    put("Alg.Alias.KeyGenerator.TripleDES", "DESede");
    put("KeyFactory.EC", "com.sap.commoncryptolib.provider.KeyFactoryEC");
    put("KeyFactory.RSA", "com.sap.commoncryptolib.provider.KeyFactoryRSA");
    put("KeyFactory.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.KeyFactoryDH");
    put("KeyPairGenerator.EC", "com.sap.commoncryptolib.provider.KeyPairGeneratorEC");
    put("KeyPairGenerator.RSA", "com.sap.commoncryptolib.provider.KeyPairGeneratorRSA");
    put("KeyPairGenerator.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.KeyPairGeneratorDH");
    // The TLS 1.2 names map to the same generator classes as the earlier TLS names.
    put("KeyGenerator.SunTls12RsaPremasterSecret","com.sap.commoncryptolib.provider.TlsRsaPremasterSecretKeyGenerator");
    put("KeyGenerator.SunTls12MasterSecret", "com.sap.commoncryptolib.provider.TlsMasterSecretKeyGenerator");
    put("KeyGenerator.SunTls12KeyMaterial", "com.sap.commoncryptolib.provider.TlsKeyMaterialKeyGenerator");
    put("KeyGenerator.SunTls12Prf", "com.sap.commoncryptolib.provider.TlsPrfKeyGenerator");
    put("KeyStore.JCEKS", "com.sap.commoncryptolib.provider.KeyStoreJCEKS");
    put("KeyStore.PSE", "com.sap.commoncryptolib.provider.KeyStorePSE");
  }
  
  /**
   * Returns null until a constructor or an init method has finished.
   */
  public static SAPJCE getInstance()
  {
    return instance;
  }
  
  /**
   * Fails when an instance exists or the native library is already loaded, including by the
   * Android static block, so the directory can only be chosen before any other load. initProvider
   * runs before the provider is built so that the library comes from the given directory. The
   * no-argument constructor that follows then finds the library loaded and does not load it by
   * name.
   */
  public static void initProviderWithFIPSAndLibraryPath(String libSAPCryptoPath, boolean withFIPS) throws ProviderException
  {
    if (null != instance || true == isNativeLibraryLoaded)
    {
      // Reports the FIPS state from CCL through isFIPS when an instance exists, and from the
      // static flag otherwise.
      throw new ProviderException("SAPJCE provider is already initalized with FIPS mode: " + (null != instance ? instance.isFIPS() : bFIPS));
    }
    
    bFIPS = withFIPS;
    
    initProvider(libSAPCryptoPath, bFIPS);
  
    synchronized (SAPJCE.class)
    {
      instance = new SAPJCE();
    }
      
    traceProviderInfo();
  }
  
  /**
   * Checks only for an existing instance, so it still runs after the Android load; otherwise
   * initProvider loads the library by name.
   */
  public static void initProviderWithFIPS(boolean withFIPS) throws ProviderException
  {
    if (null != getInstance())
    {
      throw new ProviderException("SAPJCE provider is already initalized (FIPS mode on/off can not be changed)");
    }
    
    bFIPS = withFIPS;
    
    initProvider(null, bFIPS);
    
    synchronized (SAPJCE.class)
    {
      instance = new SAPJCE();
    }
      
    traceProviderInfo();
  }
  
  /**
   * Logs one INFO block on the global logger. The library line shows null when the library was
   * loaded by name.
   */
  private static void traceProviderInfo()
  {
    final String CCLVersion = CCL.getProperties("LIBRARY-VERSION");
    final String KernelVersion = CCL.getProperties("VERSION");
    final String FIPS = CCL.getProperties("FIPS 140-2");
      
    StringBuffer sb = new StringBuffer();
    sb.append("\n");
    sb.append("SAPJCE version          : " + getOwnVersionFromManifest() + "\n");
    sb.append("CommonCryptoLib         : " + libsapcryptoPath + "\n");
    sb.append("CommonCryptoLib version : " + CCLVersion + "\n");
    sb.append("Crypto Kernel version   : " + KernelVersion + "\n");
    sb.append("FIPS 140-2 mode         : " + FIPS + "\n");
    Logger.getGlobal().info(sb.toString());    
  }
  
  /**
   * Two steps with separate guards: the library load runs once per class loading, and
   * CCL.initialize runs on every call made while no instance is published. The parameter shadows
   * the static field, which is assigned only on the directory branch.
   */
  private static void initProvider(String libsapcryptoPath, boolean flag) throws ProviderException
  {
    if (false == isNativeLibraryLoaded)
    {
      if (null == libsapcryptoPath)
      {
        System.loadLibrary("sapcrypto");
      }
      else
      {
        // System.mapLibraryName adds the platform prefix and suffix, so a directory libs on Linux
        // gives libs/lib<name>.so.
        SAPJCE.libsapcryptoPath = libsapcryptoPath + File.separator + System.mapLibraryName("sapcrypto");
        System.load(SAPJCE.libsapcryptoPath);
      }
      // Set only after a load that did not throw. A failing load raises UnsatisfiedLinkError and
      // leaves the flag false, so a later call tries again.
      isNativeLibraryLoaded = true;
    }
      
    if (instance == null)
    {
      // Passes the library path, or null after a load by name, together with the FIPS flag. Any
      // non-zero return code aborts with ProviderException.
      int rc = CCL.initialize(SAPJCE.libsapcryptoPath, flag);
      if (rc != 0)
      {
        throw new ProviderException("CommonCryptoLib Initialization failed with RC=" + rc);
      }
    }
  }
  
  // Own jar version from bundle version of manifest file
  private static String getOwnVersionFromManifest()
  {
    JarFile myJarFile = null;
    // Falls back to the version constant as text, "8.5", when there is no code source or no
    // readable jar.
    String version = Double.toString(SAPJCE_VERSION);
    CodeSource codeSource = SAPJCE.class.getProtectionDomain().getCodeSource();
    
    if (codeSource == null) 
    {
      Logger.getGlobal().warning("Manifest file not found");
      return version;
    }
    
    URL url = codeSource.getLocation();
    
    try 
    {   
      // Opens the code source location as a jar. A class directory or an unreadable file raises
      // IOException and keeps the fallback. A manifest without Bundle-Version makes getValue
      // return null, and that null is returned.
      myJarFile = new JarFile(url.getFile());
      Manifest manifest = myJarFile.getManifest();
        
      if (manifest != null) 
      {
        Attributes mainAttribs = manifest.getMainAttributes();
        version = mainAttribs.getValue("Bundle-Version");
      }  
    } 
    catch (IOException e) 
    {
      Logger.getGlobal().warning("Manifest file not found");
    } 
    finally
    {
      // The jar is closed on every path, and a failure to close is ignored since the version has
      // already been read.
      if(myJarFile != null)  {
        try {
          myJarFile.close();
        } catch (IOException ioe) {
            // ignore it
        }
      }
    }
    return version;
  }
  
  /**
   * Returns the directory that holds the jar or class directory this class was loaded from, taken
   * as the parent of its code source path.
   */
  public static String getOwnJarLocation() throws URISyntaxException
  {
    URI uri = SAPJCE.class.getProtectionDomain().getCodeSource().getLocation().toURI(); 
    return Paths.get(uri).getParent().toString();
  }


  /**
   * Return all CCL properties.
   *
   * @return Properties instance containing all CCL properties.
   */
  public Properties getCCLProperties() throws ProviderException {
    if (getInstance() == null)
    {
      throw new ProviderException("SAPJCE provider is not initialized.");
    }

    // PROPERTIES yields a comma-separated list of key names. Each key is trimmed and looked up,
    // and only keys with a non-empty value are kept: for "A, B" where B has an empty value, the
    // result holds only A.
    String cclproperties = CCL.getProperties("PROPERTIES");
    String[] tokens = cclproperties.split(",");
    Properties props = new Properties();

    for (String key: tokens) {
      String val = CCL.getProperties(key.trim());
      if (val != null && val.isEmpty() != true) {
        props.put(key.trim(), val.trim());
      }
    }

    return props;
  }

  /**
   * Passes the name straight to CCL, without the trimming or empty-value filtering of
   * getCCLProperties.
   */
  public String getCCLProperty(String propertyName) throws ProviderException {
    if (getInstance() == null) {
      throw new ProviderException("SAPJCE provider is not initialized.");
    }

    return CCL.getProperties(propertyName);
  }

  public boolean isFIPS() throws ProviderException
  {
    if (getInstance() == null) {
        throw new ProviderException("SAPJCE provider is not initialized.");
    }
    
    // The answer comes from the library's FIPS 140-2 property, matched case-insensitively against
    // YES, rather than from the requested flag.
    String FIPS = CCL.getProperties("FIPS 140-2");
    return FIPS.equalsIgnoreCase("YES");
  }
  
}
