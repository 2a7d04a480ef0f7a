// Stand-in for PureTLS's (Claymore Systems) SSLContext, handing the TLS on to the
// JDK's javax.net.ssl: the PEM root certificates and the PEM key file (a PKCS#8
// "ENCRYPTED PRIVATE KEY" followed by its certificate chain) are kept in memory
// KeyStores for a javax.net.ssl.SSLContext "TLS".
package COM.claymoresystems.ptls;

import COM.claymoresystems.sslg.SSLPolicyInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLContext
{
    KeyStore roots, keys;
    char[] keyPass;
    SecureRandom random = new SecureRandom();
    SSLPolicyInt policy = new SSLPolicyInt();

    public void loadRootCertificates(InputStream is) throws IOException
    {
        try
        {
            roots = emptyStore();
            Vector certs = certificates(readAll(is));
            for(int i = 0; i < certs.size(); i++)
                roots.setCertificateEntry("root" + i, (Certificate)certs.elementAt(i));
        }
        catch(GeneralSecurityException e)
        {
            throw new SSLException(e.toString());
        }
    }

    public void loadEAYKeyFile(InputStream is, String password) throws IOException
    {
        byte[] text = readAll(is);
        try
        {
            Vector certs = certificates(text);
            Certificate[] chain = new Certificate[certs.size()];
            certs.copyInto(chain);
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo((byte[])pem(text, "ENCRYPTED PRIVATE KEY").elementAt(0));
            // PBES2 is named by its parameters, e.g. PBEWithHmacSHA256AndAES_256
            String alg = epki.getAlgParameters().toString();
            Cipher c = Cipher.getInstance(alg);
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password.toCharArray())), epki.getAlgParameters());
            keyPass = password.toCharArray();
            keys = emptyStore();
            keys.setKeyEntry("agent", KeyFactory.getInstance("RSA").generatePrivate(epki.getKeySpec(c)), keyPass, chain);
        }
        catch(GeneralSecurityException e)
        {
            throw new SSLException("cannot load key file: " + e);
        }
    }

    // seeds the random source from the file when it exists, then writes it back with fresh bytes
    public void useRandomnessFile(String file, String password) throws IOException
    {
        if(new File(file).isFile())
            random.setSeed(readAll(new FileInputStream(file)));
        byte[] b = new byte[128];
        random.nextBytes(b);
        FileOutputStream out = new FileOutputStream(file);
        out.write(Base64.getMimeEncoder().encode(b));
        out.close();
    }

    public void setPolicy(SSLPolicyInt policy)
    {
        this.policy = policy;
    }

    SSLSocketFactory socketFactory() throws IOException
    {
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, keyPass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(roots);
            javax.net.ssl.SSLContext jc = javax.net.ssl.SSLContext.getInstance("TLS");
            jc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
            return jc.getSocketFactory();
        }
        catch(GeneralSecurityException e)
        {
            throw new SSLException("cannot set up TLS: " + e);
        }
    }

    static KeyStore emptyStore() throws GeneralSecurityException, IOException
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        return ks;
    }

    static Vector certificates(byte[] text) throws GeneralSecurityException
    {
        Vector ders = pem(text, "CERTIFICATE"), rc = new Vector();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for(int i = 0; i < ders.size(); i++)
            rc.addElement(cf.generateCertificate(new ByteArrayInputStream((byte[])ders.elementAt(i))));
        return rc;
    }

    // the DER contents of the blocks "-----BEGIN <type>-----" of a PEM text
    static Vector pem(byte[] text, String type)
    {
        String s = new String(text);
        String begin = "-----BEGIN " + type + "-----", end = "-----END " + type + "-----";
        Vector rc = new Vector();
        for(int i = s.indexOf(begin); i >= 0; i = s.indexOf(begin, i))
        {
            int j = s.indexOf(end, i);
            rc.addElement(Base64.getMimeDecoder().decode(s.substring(i + begin.length(), j)));
            i = j;
        }
        return rc;
    }

    static byte[] readAll(InputStream is) throws IOException
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for(int n; (n = is.read(b)) != -1;)
            bs.write(b, 0, n);
        is.close();
        return bs.toByteArray();
    }
}
