/*
 * Opens files as plain streams or, with a key, wraps them in a cipher stream made by cipher, so
 * what openWrite writes with a key reads back only through openRead with the same key bytes. The
 * other helpers copy streams, delete folder trees, and read or set modification times while
 * tolerating null.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers. Files opened with a key are AES-encrypted (CTR mode, key and counter derived from
 * the key bytes), so they can only be read back with the same key.
 */
public class FileUtil {

    public static void setLastModified(File f, long time) {
        if (f != null && f.exists()) {
            f.setLastModified(time);
        }
    }

    public static long getLastModified(File f) {
        // A null file gives 0, the value File.lastModified also gives for a missing file.
        return f == null ? 0 : f.lastModified();
    }

    public static InputStream openRead(File f, byte[] key) throws FileNotFoundException {
        InputStream in = new FileInputStream(f);
        // With a null key the file stream is returned as it is.
        return key == null ? in : new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key));
    }

    public static OutputStream openWrite(File f, byte[] key) throws FileNotFoundException {
        // FileOutputStream empties an existing file, so the stream replaces the previous content.
        OutputStream out = new FileOutputStream(f);
        return key == null ? out : new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key));
    }

    public static boolean deleteRecursive(File f) {
        // listFiles is null for a plain file or an unreadable folder, so those are deleted
        // directly.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursive(c);
        }
        // True only when f itself was deleted; failures below it are not returned, but they leave
        // f non-empty, so its own delete fails too.
        return f.delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads until read gives 0 or less; the streams are neither flushed nor closed, which is
        // left to the caller.
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static Cipher cipher(int mode, byte[] key) {
        try {
            // SHA-256 gives 32 bytes: the first 16 become the AES key and the last 16 the starting
            // counter, so the same key bytes always give the same cipher setup.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            // CTR needs no padding, so an encrypted file is as long as the plain data.
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
            return c;
        } catch (GeneralSecurityException e) {
            // A failed setup is rethrown unchecked, so openRead and openWrite need to declare only
            // FileNotFoundException.
            throw new IllegalStateException(e);
        }
    }
}
