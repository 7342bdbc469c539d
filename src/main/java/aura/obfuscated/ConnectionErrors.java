/*
 * Decides whether a failure was caused by the network. It follows the throwable's cause chain
 * through causeOf. If any link is an AuthenticationException, the first such link's result code
 * alone gives the answer. Otherwise any IOException or coroutine TimeoutCancellationException
 * anywhere in the chain counts as a connection error.
 */
package aura.obfuscated;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.authentication.AuthenticationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlinx.coroutines.TimeoutCancellationException;

import org.jetbrains.annotations.NotNull;

public final class ConnectionErrors {
   public static final boolean isConnectionError(@NotNull Throwable throwable) {
      // Inspect at most the first 8 links of the cause chain.
      Sequence<Throwable> causes = SequencesKt.generateSequence(throwable, ConnectionErrors::causeOf);
      List<Throwable> chain = SequencesKt.toList(SequencesKt.take(causes, 8));
      // Exceptions are added in chain order, so the first entry is the outermost
      // AuthenticationException.
      Collection authErrors = new ArrayList();

      for (Object element : chain) {
         if (element instanceof AuthenticationException) {
            authErrors.add(element);
         }
      }

      AuthenticationException error = (AuthenticationException) CollectionsKt.firstOrNull((List) authErrors);
      if (error != null) {
         // For example, an AuthenticationException with result InvalidPassword that wraps an
         // IOException returns false, because the IOException check below is never reached.
         return CollectionsKt.contains(SetsKt.setOf(new EResult[]{EResult.NoConnection, EResult.Timeout, EResult.ConnectFailed, EResult.ServiceUnavailable}), error.getResult());
      } else {
         if (chain instanceof Collection && ((Collection) chain).isEmpty()) {
            return false;
         } else {
            for (Throwable cause : chain) {
               if (cause instanceof IOException || cause instanceof TimeoutCancellationException) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Returns null at the root cause, which ends the generated sequence.
    */
   public static final Throwable causeOf(Throwable throwable) {
      return throwable.getCause();
   }
}
