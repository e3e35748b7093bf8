/*
 * Stand-in for the maker's Base64 encoder, which can't be had: hands on to java.util.Base64.
 */
package kz.gov.quaberex.kalkan.util.encoders;

public class Base64 {

    public static String encodeStr(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
