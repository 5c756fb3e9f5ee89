// Stand-in for the licensing library's obfuscator: the licence policy's cached answers are kept
// AES-encrypted under a key made from the salt, the package name and the device id.
package validation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyedObfuscator
{
    private static final byte[] IV = new byte[16];
    private final SecretKey key;

    public KeyedObfuscator(byte[] salt, String packageName, String deviceId)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts the value together with the key it is stored under. */
    public String obfuscate(String original, String storedUnder)
    {
        if (original == null)
            return null;
        try
        {
            byte[] plain = (storedUnder + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the text was not made by obfuscate under the same key. */
    public String unobfuscate(String obfuscated, String storedUnder)
    {
        if (obfuscated == null)
            return null;
        try
        {
            String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            return plain.startsWith(storedUnder) ? plain.substring(storedUnder.length()) : null;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return null;
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(IV));
        return cipher;
    }
}
