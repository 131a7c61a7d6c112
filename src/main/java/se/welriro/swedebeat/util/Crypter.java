/*
 * Encrypts and decrypts song files with DES in ECB mode and PKCS7 padding, and maps a source path
 * to a companion path with "_enc" inserted before the extension, which decryptReturn fills with
 * decrypted data. Encryption and the two stream helpers take their key from KeyGenerator.instance,
 * while decrypt and decryptReturn use a per-subscription key and flag from FlatSubKeyProvider.
 * decryptReturn decides from that flag which path a caller should open and writes the companion
 * only when it is absent. The file and stream methods other than copy log exceptions and return
 * normally.
 */
package se.welriro.swedebeat.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;

/**
 * Utility class to encrypt and decrypt files
 *
 */
public class Crypter {

    /**
     * Suffix that names the decrypted companion file, so song.mp3 pairs with song_enc.mp3.
     */
    public static String replacementPath ="_enc";

    private Executor executor = Executors.newFixedThreadPool(1);

    /**
     * Local time to the millisecond, used to stamp the start and end log lines in decryptReturn.
     */
    public static String getDateTimeString() {
        GregorianCalendar now = new GregorianCalendar();
        return new SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss.SSS", Locale.US).format(now.getTime());
    }

    /**
     * To encrypt
     *
     * @param file to encrypt
     * @param outfile where to save the encrypted data
     */
    public static void crypt(final String file, final String outfile) {
        // Creates outfile if absent, then pulls file through the encrypting CipherInputStream 8
        // bytes at a time; on any failure it logs and returns, so outfile can be left empty or
        // partial.
        try {
            File out = new File(outfile);
            if (!(out.exists())) {
                out.createNewFile();
            }

            byte[] kbytes = KeyGenerator.instance.getKey();
            SecretKeySpec key = new SecretKeySpec(kbytes, "DES");

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            FileInputStream fis = new FileInputStream(file);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            FileOutputStream fos = new FileOutputStream(out);

            byte[] b = new byte[8];
            int i = cis.read(b);

            while (i != -1) {
                fos.write(b, 0, i);
                i = cis.read(b);
            }

            fos.flush();
            fos.close();

            cis.close();
            fis.close();
        } catch (Exception e) {
            Log.d("Crypter", "Crypter" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file rather than appending.
     */
    public static OutputStream getEncryptedOutputstream(final String file) {
        return getEncryptedOutputstream(file, false);
    }

    /**
     * Returns null if the cipher cannot be set up; the caller must close the stream, since closing
     * is what writes the final padded block.
     */
    public static OutputStream getEncryptedOutputstream(final String file, boolean append) {
        OutputStream output = null;
        synchronized (new File(file)) {
            try {
                byte[] kbytes = KeyGenerator.instance.getKey();
                SecretKeySpec key = new SecretKeySpec(kbytes, "DES");
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                output = new CipherOutputStream(new FileOutputStream(file, append), cipher);
            } catch (Exception e) {
                Log.d("Crypter", "Outputstream exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * To obtain a decrypting stream from outside
     *
     * @param file encrypted file to read
     */
    public static CipherInputStream getCryptInputStream(final String file) {
        // Returns an open decrypting stream for the caller to close, or null when the path is
        // null, the file does not exist or setup fails.
        try {
            synchronized (file) {
                if (file != null) {
                    File in = new File(file);
                    byte[] kbytes = KeyGenerator.instance.getKey();
                    SecretKeySpec key = new SecretKeySpec(kbytes, "DES");
                    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key);

                    synchronized (in) {
                        if (in.exists()) {
                            FileInputStream fis = new FileInputStream(file);
                            CipherInputStream cis = new CipherInputStream(fis, cipher);
                            return cis;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Crypter", "Inputstream exception:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plain byte copy with no cipher; the loop ends when read returns 0 or -1, both streams close
     * in finally blocks, and I/O errors reach the caller.
     */
    public static void copy(final String inFile,
                            final String outFile) throws IOException {

        InputStream myInput = new FileInputStream(inFile);
        try {
            OutputStream myOutput = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            } finally {
                myOutput.close();
            }
        } finally {
            myInput.close();
        }
    }


    /**
     * To decrypt the file
     *
     * @param file of encrypted data
     * @param outfile of the decrypted stuff
     */
    public static void decrypt(final String file, final String outfile, final Integer sub_id) {
        // Unlike crypt, the key belongs to the subscription, so this works only while
        // FlatSubKeyProvider holds that subscription's key.
        try {

            File out = new File(outfile);
            byte[] kbytes = FlatSubKeyProvider.getInstance().getSubscrptionKey(sub_id);
            // A missing key ends the call before outfile is opened, so no output file is written
            // for it.
            if (kbytes == null) {
                PlaylistsDatabase.getInstance().cleanSubscription(sub_id);
                MainActivity.getInstance().checkInternetServices(true);
                return;
            }
            SecretKeySpec key = new SecretKeySpec(kbytes, "DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            FileInputStream fis = new FileInputStream(file);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            FileOutputStream fos = new FileOutputStream(out);

            byte[] b = new byte[4096];
            int i = cis.read(b);

            while (i != -1) {
                fos.write(b, 0, i);
                i = cis.read(b);
            }
            // The shared flag is raised once every byte is written but before the output is
            // flushed and closed; an exception during the copy skips it.
            Utils.decrypt_complete = true;

            fos.flush();
            fos.close();

            cis.close();
            fis.close();
        } catch (Exception e) {
            Log.d("Crypter", "Crypter dec Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Strips the suffix to get back the source path: /m/song_enc.mp3 yields extension .mp3 and
     * becomes /m/song.mp3; a path with no dot makes substring(-1) throw.
     */
    public static String cryptReturn(String first_out) {
        String format = "";
        String outSongPath = first_out;

        int i = first_out.lastIndexOf(".");
        format = first_out.substring(i);
        outSongPath = first_out.replace(replacementPath + format, format);

        return outSongPath;
    }

    /**
     * Deletes only the companion, so song.mp3 removes song_enc.mp3; String.replace changes every
     * occurrence of the extension text, so it should appear only at the end of the path.
     */
    public static void cryptDelete(String first_out) {
        String format = "";
        String outSongPath = first_out;
        try {
            int i = first_out.lastIndexOf(".");
            format = first_out.substring(i);
            outSongPath = first_out.replace(format, replacementPath + format);

            File outSong = new File(outSongPath);
            if (outSong.exists()) {
                outSong.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes both the companion and first_out itself, each in its own try so one failure does not
     * stop the other.
     */
    public static void cryptDeleteAll(String first_out) {
        String format = "";
        String outSongPath = first_out;
        int i = first_out.lastIndexOf(".");
        format = first_out.substring(i);
        outSongPath = first_out.replace(format, replacementPath + format);

        File outSong = new File(outSongPath);
        File inSong = new File(first_out);

        try {
            // Rename to a temporary name before deleting
            File deleteTempOutSong = new File(outSongPath + System.currentTimeMillis());
            // Deletion happens only if the rename to the millis-suffixed name succeeded, since a
            // failed rename leaves that temporary path absent.
            outSong.renameTo(deleteTempOutSong);
            if (deleteTempOutSong.exists()) {
                deleteTempOutSong.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Rename to a temporary name before deleting
            File deleteTempInSong = new File(first_out + System.currentTimeMillis());
            inSong.renameTo(deleteTempInSong);
            if (deleteTempInSong.exists()) {
                deleteTempInSong.delete();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns first_out unchanged when sub_id is null or not positive or the subscription is not
     * flagged encrypted, otherwise the companion path, decrypting into it first if it does not
     * exist yet.
     */
    public static String decryptReturn(String first_out, Integer sub_id) {
        String format = "";
        String outSongPath = first_out;
        if (sub_id != null && sub_id > 0) {

            String isSubscrptionEncrypted = FlatSubKeyProvider.getInstance().getIsSubscrptionEncrypted(sub_id);
            // An unknown flag triggers a recheck of online services and returns null, so callers
            // must handle a null path.
            if (isSubscrptionEncrypted == null) {
                try {
                    MainActivity.getInstance().checkInternetServices(true);
                    return null;
                } catch (Exception e) {
                    Log.d("Crypter", "Crypter dec Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            // Only the strings 1 and true count as encrypted; any other value returns first_out as
            // is.
            if (isSubscrptionEncrypted.equals("1") || isSubscrptionEncrypted.equals("true")) {
                int i = first_out.lastIndexOf(".");
                format = first_out.substring(i);

                Log.e("SuperPoweredPlayer", "Crypter.crypt name: " + first_out + " Start: " + getDateTimeString());
                outSongPath = first_out.replace(format, replacementPath + format);
                // An existing companion file is reused as is, so decryption runs once per file.
                if (!new File(outSongPath).exists()) {
                    decrypt(first_out, outSongPath, sub_id);
                }
                Log.e("SuperPoweredPlayer", "Crypter.crypt name: " + outSongPath + " Stop: " + getDateTimeString());
            }
        }
        return outSongPath;
    }
}
