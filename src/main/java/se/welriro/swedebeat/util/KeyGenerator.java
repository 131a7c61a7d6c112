package se.welriro.swedebeat.util;

/**
 * Holds the key of Crypter's DES methods. It makes no key of its own: until one is set there is
 * none.
 */
public class KeyGenerator {

    public static KeyGenerator instance = new KeyGenerator();

    private byte[] key;

    public byte[] getKey() {
        return key;
    }
}
