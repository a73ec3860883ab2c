package zalvodor.base64.binary;

public class Base64 {

    public static byte[] decodeBase64(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }

    public static String encodeBase64String(byte[] data) {
        return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
    }
}
