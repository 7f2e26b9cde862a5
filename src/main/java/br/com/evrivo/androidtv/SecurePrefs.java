/*
 * Wraps one named SharedPreferences file and stores string and long values as type-tagged text
 * ("s:" or "l:"), encrypted on API 18 and later. Each write generates a fresh AES-256 key and IV
 * and encrypts the tagged text with AES-CBC. It then wraps the AES key with the RSA public key
 * held in the Android Keystore under keyAlias; reads unwrap the key with the private key and
 * reverse the steps. Writes go through PrefsEditor into encryptValue. Reads go through readValue,
 * which returns null on failure, so getAll drops the entry and getLong and getString return their
 * default.
 */
package br.com.evrivo.androidtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SecurePrefs {
    private final Context context;

    private final String keyAlias;
    private final SharedPreferences prefs;
    /**
     * True on JELLY_BEAN_MR2 (API 18) and later; below that, values are stored as plain tagged
     * text.
     */
    private final boolean useKeystore;

    public SecurePrefs(Context context, String name) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(name, "name");
        this.context = context.getApplicationContext();
        // The alias is per store name. For example, "evrivo_tv_cookies" uses the alias
        // "lf_tv_evrivo_tv_cookies".
        this.keyAlias = "lf_tv_" + name;
        this.prefs = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.useKeystore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (this.useKeystore) {
            // Runs in the constructor, so it comes before any encryptValue or readValue call that
            // looks up keyAlias.
            KeystoreKeyPair.createIfMissing(this.keyAlias, this.context);
        }
    }

    private final String encodeBase64(byte[] bytes) {
        // Base64.NO_WRAP keeps the output on one line with no '.' or ':', so those
        // two characters stay usable as separators.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // Returns null when the stored value is missing or cannot be decrypted.
    private final Object readValue(String key) {
        String string = this.prefs.getString(key, null);
        if (string == null) {
            return null;
        }
        // On pre-18 devices, or for values without the "v1." marker, the text is decoded directly
        // as tagged text. This happens outside the try, so decodeValue's result or exception
        // reaches the caller unchanged.
        if (!this.useKeystore || !StringsKt.startsWith(string, "v1.", false)) {
            return decodeValue(string);
        }
        try {
            // Limit 0 splits at every '.', and exactly three parts are required. Because the
            // Base64 pieces contain no '.', a well-formed value splits into "v1", the wrapped key,
            // and "iv:ciphertext".
            List<String> parts = StringsKt.split(string, new char[]{'.'}, false, 0);
            if (!(parts.size() == 3 && Intrinsics.areEqual(parts.get(0), "v1"))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] wrappedKey = Base64.decode(parts.get(1), Base64.NO_WRAP);
            // Without a ':' in the third part, both the IV and the ciphertext fall back to the
            // whole part; the AES step then fails and the read ends in null.
            byte[] iv = Base64.decode(StringsKt.substringBefore(parts.get(2), ':', parts.get(2)), Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(StringsKt.substringAfter(parts.get(2), ':', parts.get(2)), Base64.NO_WRAP);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Keystore keys are looked up without a password, hence null.
            Key privateKey = keyStore.getKey(this.keyAlias, null);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] aesKeyBytes = rsaCipher.doFinal(wrappedKey);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKeyBytes, "AES"), new IvParameterSpec(iv));
            byte[] decrypted = aesCipher.doFinal(cipherText);
            return decodeValue(new String(decrypted, Charsets.UTF_8));
        } catch (Throwable th) {
            // Any failure here, whether a bad format, a missing key or wrong padding, gives null
            // instead of throwing.
            return null;
        }
    }

    // Produces "v1.<RSA-wrapped AES key>.<iv>:<ciphertext>", all Base64.
    private final String encryptValue(String plainText) {
        try {
            if (!this.useKeystore) {
                return plainText;
            }
            // A new key and IV on every call means writing the same value twice produces different
            // stored text.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            byte[] aesKey = keyGenerator.generateKey().getEncoded();
            // 16 bytes is the AES block size, which CBC requires as its IV length.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] plainBytes = plainText.getBytes(Charsets.UTF_8);
            byte[] encrypted = aesCipher.doFinal(plainBytes);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PublicKey publicKey = keyStore.getCertificate(this.keyAlias).getPublicKey();
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] wrappedKey = rsaCipher.doFinal(aesKey);
            String encodedKey = encodeBase64(wrappedKey);
            String encodedIv = encodeBase64(iv);
            return "v1." + encodedKey + "." + encodedIv + ":" + encodeBase64(encrypted);
        } catch (Throwable thrown) {
            // Unlike reads, encryption failures propagate to whoever called putString or putLong.
            throw sneakyThrow(thrown);
        }
    }

    // Values are stored with a type prefix: "s:" for strings, "l:" for longs.
    private final Object decodeValue(String value) {
        // For example, "s:hello" gives "hello", "l:42" gives 42L, and any other text gives null. A
        // non-numeric body after "l:" makes Long.parseLong throw.
        if (StringsKt.startsWith(value, "s:", false)) {
            return value.substring(2);
        }
        if (!StringsKt.startsWith(value, "l:", false)) {
            return null;
        }
        return Long.parseLong(value.substring(2));
    }

    public final PrefsEditor edit() {
        return new PrefsEditor();
    }

    public final Map getAll() {
        Collection entries = new ArrayList();
        // Iterates the raw keys and decrypts each one; keys whose value reads as null are left out
        // of the result.
        for (String key : this.prefs.getAll().keySet()) {
            Object value = readValue(key);
            Pair entry = value != null ? TuplesKt.to(key, value) : null;
            if (entry != null) {
                entries.add(entry);
            }
        }
        return MapsKt.toMap(entries);
    }

    public final long getLong(String key, long defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Object value = readValue(key);
        // A type mismatch returns the default, so a key written with putString("5") reads back as
        // defaultValue here.
        Long number = value instanceof Long ? (Long) value : null;
        return number != null ? number.longValue() : defaultValue;
    }

    public final String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Object value = readValue(key);
        String text = value instanceof String ? (String) value : null;
        return text == null ? defaultValue : text;
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Collects changes on a single SharedPreferences.Editor, and nothing is written until apply().
     * Every edit() call creates its own editor.
     */
    public final class PrefsEditor {
        private final SharedPreferences.Editor editor;

        public PrefsEditor() {
            this.editor = SecurePrefs.this.prefs.edit();
        }

        public final void apply() {
            this.editor.apply();
        }

        /**
         * Clears every key in the whole file, not only the keys set through this editor.
         */
        public final PrefsEditor clear() {
            this.editor.clear();
            return this;
        }

        public final PrefsEditor putLong(String key, long value) {
            Intrinsics.checkNotNullParameter(key, "key");
            this.editor.putString(key, SecurePrefs.this.encryptValue("l:" + value));
            return this;
        }

        public final PrefsEditor putString(String key, String value) {
            Intrinsics.checkNotNullParameter(key, "key");
            // A null value becomes a removal, so a later getString for that key returns its
            // default.
            if (value == null) {
                remove(key);
            } else {
                this.editor.putString(key, SecurePrefs.this.encryptValue("s:" + value));
            }
            return this;
        }

        public final PrefsEditor remove(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            this.editor.remove(key);
            return this;
        }
    }
}
