// UACrypto replacement: a certificate's details.
package ua.crypto;

public class CertInfo {

    private String serialNumber;

    CertInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
