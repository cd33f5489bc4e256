package eu.valtavik.mdo.misc;

public class Constants {

    /** Salt that AuthenticationManager hands to AESObfuscator for the stored credentials. */
    public static final byte[] SALT = new byte[] {
            -90, 118, 95, -42, -124, 23, 74, -64, 109, 19,
            -59, -93, -104, -110, -118, -71, 112, -27, 28, -112
    };
}
