// UACrypto replacement: a certificate file's bytes and a private key.
package ua.crypto;

public class KeyPair {

    byte[] certificate;

    PrivateKey key;

    public KeyPair(byte[] certificate, PrivateKey key) {
        this.certificate = certificate;
        this.key = key;
    }
}
