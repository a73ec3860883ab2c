// Replacement for the UACrypto library's calls, with BouncyCastle; each sets the return code, 0 on success.
package ua.crypto;

import java.io.ByteArrayInputStream;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JniLibrary {

    private Long returnCode;

    public JniLibrary() {
        Security.addProvider(new BouncyCastleProvider());
    }

    public boolean isLoaded() {
        return Security.getProvider("BC") != null;
    }

    public boolean hasReturnCode() {
        return returnCode != null;
    }

    public long getReturnCode() {
        return returnCode;
    }

    public byte[] readFile(String path) {
        returnCode = 1L;
        try {
            return done(Files.readAllBytes(Paths.get(path)));
        } catch (Exception ex) {
            return null;
        }
    }

    public CertInfo certLoad(byte[] certificate) {
        returnCode = 2L;
        try {
            return done(new CertInfo(certificate(certificate).getSerialNumber().toString(16)));
        } catch (Exception ex) {
            return null;
        }
    }

    public void keyPairVerify(KeyPair pair) {
        returnCode = 3L;
        try {
            java.security.PrivateKey key = privateKey(pair.key);
            Signature signature = Signature.getInstance(algorithm(key));
            signature.initSign(key);
            byte[] signed = signature.sign();
            signature.initVerify(certificate(pair.certificate));
            returnCode = signature.verify(signed) ? 0L : 3L;
        } catch (Exception ex) {
        }
    }

    public byte[] signDetach(byte[] data, KeyPair pair, Object unused) {
        return sign(data, pair, false);
    }

    public byte[] signAttach(byte[] data, KeyPair pair, Object unused) {
        return sign(data, pair, true);
    }

    private byte[] sign(byte[] data, KeyPair pair, boolean attached) {
        returnCode = 4L;
        try {
            X509Certificate certificate = certificate(pair.certificate);
            java.security.PrivateKey key = privateKey(pair.key);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(algorithm(key), key, certificate));
            generator.addCertificate(new JcaX509CertificateHolder(certificate));
            return done(generator.generate(new CMSProcessableByteArray(data), attached).getEncoded("DER"));
        } catch (Exception ex) {
            return null;
        }
    }

    private <T> T done(T result) {
        returnCode = 0L;
        return result;
    }

    private static X509Certificate certificate(byte[] data) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    private static java.security.PrivateKey privateKey(PrivateKey pk) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pk.keyFile), pk.password.toCharArray());
        return (java.security.PrivateKey) store.getKey(store.aliases().nextElement(), pk.password.toCharArray());
    }

    private static String algorithm(java.security.PrivateKey key) {
        return "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
    }
}
