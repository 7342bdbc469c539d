/*
 * Keeps one SteamSession on disk as JSON encrypted with AES-GCM under a key held in the Android
 * Keystore. The file sits in the no-backup directory and is written through AtomicFile. Its layout
 * is the 12-byte IV followed by the ciphertext and its 16-byte tag. Load, save and clear
 * synchronize on the instance, and the key is created lazily on first use. Any failure while
 * reading or decrypting deletes the file and yields null.
 */
package aura.obfuscated;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class SessionStore {
   @NotNull
   public final String keyAlias;
   public final KeyStore keyStore;
   @NotNull
   public final AtomicFile sessionFile;

   public SessionStore(@NotNull Context context) {
      super();
      try {
         this.sessionFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "steam-session.enc"));
         this.keyAlias = "aurora.steam.session.v1";
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be looked
         // up.
         keyStore.load(null);
         this.keyStore = keyStore;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Nullable
   public final synchronized SteamSession loadSession() {
      if (!this.sessionFile.getBaseFile().exists()) return null;

      try {
         byte[] encrypted = this.sessionFile.readFully();
         // The data must be longer than the 12-byte IV plus the 16-byte tag, so a file holding an
         // empty payload is rejected too.
         if (encrypted.length <= 28) throw new IllegalArgumentException("Failed requirement.".toString());
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // Mode 2 is DECRYPT_MODE. The 128-bit tag length and the leading 12-byte IV match what
         // saveSession writes.
         cipher.init(2, this.getOrCreateKey(), new GCMParameterSpec(128, ArraysKt.copyOfRange(encrypted, 0, 12)));
         Json json = Json.Default;
         String payload = StringsKt.decodeToString(cipher.doFinal(ArraysKt.copyOfRange(encrypted, 12, encrypted.length)));
         return json.decodeFromString(SteamSession.Companion.serializer(), payload);
      } catch (Exception e) {
         this.clearSession();
         return null;
      }
   }

   public final synchronized void saveSession(@NotNull SteamSession info) {
      try {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // Mode 1 is ENCRYPT_MODE with no IV given. Because the key requires randomized
         // encryption, the keystore picks a fresh IV, which is read back with getIV.
         cipher.init(1, this.getOrCreateKey());
         byte[] iv = cipher.getIV();
         Json json = Json.Default;

         byte[] encrypted = cipher.doFinal(StringsKt.encodeToByteArray(
               json.encodeToString(SteamSession.Companion.serializer(), info)));
         // Prepending the IV gives the layout that loadSession splits at byte 12.
         byte[] payload = ArraysKt.plus(iv, encrypted);
         FileOutputStream out = sessionFile.startWrite();
         try {
            out.write(payload);
            // finishWrite replaces the base file in one step. failWrite discards the partial
            // write, so the previous session stays readable.
            sessionFile.finishWrite(out);
         } catch (Exception e) {
            sessionFile.failWrite(out);
            throw e;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final synchronized void clearSession() {
      this.sessionFile.delete();
   }

   /**
    * Creates the key under the alias on first use and returns the stored key after that. It is not
    * synchronized itself; loadSession and saveSession call it while holding the lock.
    */
   public final SecretKey getOrCreateKey() {
      try {
         Key existing = this.keyStore.getKey(this.keyAlias, null);
         SecretKey secretKey = existing instanceof SecretKey ? (SecretKey) existing : null;
         if (secretKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3 is ENCRYPT or DECRYPT. The key is limited to GCM with no padding.
            generator.init(new KeyGenParameterSpec.Builder(this.keyAlias, 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(true).build());
            return generator.generateKey();
         } else {
            return secretKey;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so nothing is checked at run time and the original throwable
      // propagates unchanged. The RuntimeException return type lets callers write throw.
      throw (T) thrown;
   }
}
