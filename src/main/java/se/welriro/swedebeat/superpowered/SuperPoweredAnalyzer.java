/*
 * Loads the NativeAnalyzer library when the class loads, sets up the native side with a license
 * key on construction, and hands each file path to native analysis, which returns a SongInfo.
 */
package se.welriro.swedebeat.superpowered;

public class SuperPoweredAnalyzer {
    static {
        System.loadLibrary("NativeAnalyzer");
    }

    public SuperPoweredAnalyzer(String sp_license_key) {
        NativeAnalyzer(sp_license_key);
    }

    public SongInfo analyze(String path) {
        return analyzeNative(path);
    }

    private native void NativeAnalyzer(String sp_license_key);

    private native SongInfo analyzeNative(String path);
}
