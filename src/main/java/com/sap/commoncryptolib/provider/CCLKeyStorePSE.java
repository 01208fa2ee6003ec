/*
 * Loads a PSE blob and its password into a native key store, then reads the contents back as Java
 * types. The private key comes back as a CCL wrapper. The own certificate, the own chain and the
 * trusted certificates are decoded from native encoded bytes by an X.509 CertificateFactory. The
 * creation date is parsed from a native string. Every reader works on the handle returned by
 * create.
 */
package com.sap.commoncryptolib.provider;

import java.io.ByteArrayInputStream;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CCLKeyStorePSE extends CCLObject {

    protected CCLKeyStorePSE (long nativeHandle) {
        super(nativeHandle);
    }

    public static CCLKeyStorePSE create (byte[] data, char[] password) throws KeyStoreException {
        long hKeyStorePSE = jniNewWithPSE(data, password);
        // A zero handle becomes KeyStoreException, so create never returns null.
        if (0 == hKeyStorePSE) {
            throw new KeyStoreException("failed to create an CCLKeyStorePSE");
        }
        return new CCLKeyStorePSE (hKeyStorePSE);
    }

    public CCLPrivateKey getPrivateKey() throws KeyStoreException{

        long hPrivateKey = jniGetPrivateKey(this.handle);
        // A zero handle is returned as null rather than thrown.
        if (hPrivateKey != 0)
            return new CCLPrivateKey(hPrivateKey);
        return null;
    }
    
    public Certificate getOwnCertificate() throws CertificateException, KeyStoreException{
        byte []pEncoded = jniGetOwnCertificate(this.handle);
        // Null bytes from native code yield a null certificate. Otherwise the bytes are decoded by
        // an X.509 CertificateFactory.
        if (pEncoded != null){
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            return  certFactory.generateCertificate(new ByteArrayInputStream(pEncoded));
        }else{
            return null;
        }      
    }
    
    public Certificate[] getOwnCertificateChain() throws CertificateException, KeyStoreException{
        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
        // The chain is read by index from 0 up to count minus 1, in the order the native side
        // numbers it. A count of 0 gives an empty array.
        long certChainCount = jniGetOwnCertificateChainCount(this.handle);
        
        ArrayList<Certificate> certList = new ArrayList<Certificate>();
        for (int i=0; i < certChainCount; i++){
            byte []pEncoded = jniGetOwnCertificateChain(this.handle, i);
            // Each entry is decoded separately, so one bad encoding aborts the whole call with
            // CertificateException and no partial array is returned.
            certList.add( certFactory.generateCertificate( new ByteArrayInputStream( pEncoded )));
        }   
        return certList.toArray(new Certificate[certList.size()]);
    }
    
    public Certificate[] GetTrustedCertificates() throws CertificateException, KeyStoreException{
        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
        // Trusted certificates follow the same count-then-index pattern as the chain, and a count
        // of 0 likewise gives an empty array.
        long certCount = jniGetTrustedCertificatesCount(this.handle);
        
        ArrayList<Certificate> certList = new ArrayList<Certificate>();
        for (int i=0; i < certCount; i++){
            byte []pEncoded = jniGetTrustedCertificate(this.handle, i);
            certList.add( certFactory.generateCertificate( new ByteArrayInputStream( pEncoded )));
        }   
        return certList.toArray(new Certificate[certList.size()]);
    }
    
    public Date GetCreationDate() throws ParseException, KeyStoreException{
        String creationDate = jniGetCreationDate(this.handle);
        // The string must be fourteen digits, year through seconds, followed by an ISO 8601 zone
        // designator such as Z. A string that does not fit raises ParseException.
        return new SimpleDateFormat("yyyyMMddHHmmssX").parse(creationDate);
    }

    // define Java Native Interface    
    static private native long jniNewWithPSE(byte[] pse, char[] password)
                  throws KeyStoreException;
    static private native String jniGetCreationDate(long hCtx) throws KeyStoreException;
    static private native long jniGetPrivateKey(long hCtx) throws KeyStoreException;
    static private native byte[] jniGetOwnCertificate(long hCtx) throws KeyStoreException;
    static private native long jniGetOwnCertificateChainCount(long hCtx) throws KeyStoreException;
    static private native byte[] jniGetOwnCertificateChain(long hCtx, long index)throws KeyStoreException;
    static private native long jniGetTrustedCertificatesCount(long hCtx)throws KeyStoreException;
    static private native byte[] jniGetTrustedCertificate(long hCtx, long index) throws KeyStoreException;
}
