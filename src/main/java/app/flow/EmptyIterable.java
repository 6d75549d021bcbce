/*
 * Shared iterable with no elements, whose iterator is the single shared empty iterator.
 */
package app.flow;

import app.collections.EmptyIterator;

import java.util.Iterator;

public final class EmptyIterable implements SourceIterable<Object> {
   public static final EmptyIterable INSTANCE = new EmptyIterable();

   @Override
   public Iterator<Object> iterator() {
      return EmptyIterator.INSTANCE;
   }
}
