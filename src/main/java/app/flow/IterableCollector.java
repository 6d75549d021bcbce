/*
 * Base for collectors that take values one at a time through emit or in bulk from an iterator.
 * collectFrom feeds a SourceIterable's iterator to collectIterator and turns any result other than
 * the suspension marker into the unit value.
 */
package app.flow;

import app.core.UnitValue;
import app.coroutines.Continuation;
import rensafen.coroutine.CoroutineIntrinsics;

import java.util.Iterator;

public abstract class IterableCollector<T> {
   public abstract Object emit(T value, Continuation continuation);

   public abstract Object collectIterator(Iterator<? extends T> iterator, Continuation continuation);

   // Passes the suspension marker through; otherwise completes with the unit value.
   public final Object collectFrom(SourceIterable<? extends T> iterable, Continuation continuation) {
      Object result = this.collectIterator(iterable.iterator(), continuation);
      return result == CoroutineIntrinsics.coroutineSuspended() ? result : UnitValue.INSTANCE;
   }
}
