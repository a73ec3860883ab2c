// UACrypto replacement: the library's configuration.
package ua.crypto;

public class Configuration {

    private String privateKey;

    Configuration(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
