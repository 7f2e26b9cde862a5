/*
 * Looks up an alias in AndroidKeyStore and, only when it is absent, generates a 2048-bit RSA pair
 * there for encryption and decryption with PKCS#1 padding, so repeated calls with one alias keep
 * the first pair. Any failure along the way reaches the caller as a single IllegalStateException
 * that carries the cause.
 */
package br.com.evrivo.androidtv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;

/** The RSA key pair that wraps SecurePrefs' value keys, kept in AndroidKeyStore. */
public final class KeystoreKeyPair {
    private KeystoreKeyPair() {
    }

    // Creates the pair under alias when AndroidKeyStore does not hold it yet.
    public static void createIfMissing(String alias, Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before it can be queried; AndroidKeyStore is loaded with
            // no stream.
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                return;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            // The pair is not returned: the generator itself stores it under alias, and later
            // keystore lookups read it from there.
            generator.generateKeyPair();
        } catch (Exception error) {
            throw new IllegalStateException("Não foi possível criar a chave segura.", error);
        }
    }
}
