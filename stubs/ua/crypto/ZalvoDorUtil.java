// UACrypto replacement: reads <installDir>/config.properties and lists <installDir>/certificates.
package ua.crypto;

import java.io.*;
import java.util.*;

public class ZalvoDorUtil {

    private Configuration config;

    private List<ListCrtEntity> crtList = new ArrayList<>();

    public ZalvoDorUtil(String installDir, JniLibrary lib) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(new File(installDir, "config.properties"))) {
            properties.load(reader);
        }
        config = new Configuration(properties.getProperty("PrivateKey", ""));
        File[] files = new File(installDir, "certificates").listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            crtList.add(new ListCrtEntity(file.getPath()));
        }
    }

    public Configuration getConfig() {
        return config;
    }

    public List<ListCrtEntity> getCrtList() {
        return crtList;
    }
}
