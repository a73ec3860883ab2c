// UACrypto replacement: a PKCS#12 key file's bytes and its password; the last two arguments are ignored.
package ua.crypto;

public class PrivateKey {

    byte[] keyFile;

    String password;

    public PrivateKey(byte[] keyFile, String password, Object unused1, Object unused2) {
        this.keyFile = keyFile;
        this.password = password;
    }
}
