// UACrypto replacement: an entry of the certificate list.
package ua.crypto;

public class ListCrtEntity {

    private String fileName;

    ListCrtEntity(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
