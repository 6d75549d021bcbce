/*
 * Reads and re-encodes a sequence of one or two elements. The constructor keeps element 0 in oid
 * and, when present, takes content from element 1 only if it carries tag 0. toASN1Primitive writes
 * the same layout back in the same order.
 */
package app.asn1;

import b6.A_2;
import b6.H_2;
import b6.L_2;
import b6.e_2;
import b6.f_2;
import b6.n_2;
import b6.o_2;
import b6.t_2;
import b6.u_2;

public class TaggedContentSequence extends n_2 {
   public o_2 oid;
   public e_2 content;

   /**
    * Returns the argument itself when it is already this type and null for null. Anything else
    * goes through u_2.x and the constructor, so a wrongly sized or wrongly tagged input throws
    * IllegalArgumentException.
    */
   public static TaggedContentSequence getInstance(Object o) {
      if (o instanceof TaggedContentSequence) {
         return (TaggedContentSequence)o;
      } else {
         return o != null ? new TaggedContentSequence(u_2.x(o)) : null;
      }
   }

   public TaggedContentSequence(u_2 sequence) {
      // Allows exactly one or two elements; with only one, content stays null.
      if (sequence.size() >= 1 && sequence.size() <= 2) {
         this.oid = (o_2)sequence.y(0);
         if (sequence.size() > 1) {
            A_2 tagged = (A_2)sequence.y(1);
            // content must be explicitly tagged [0]
            if (tagged.A() && tagged.z() == 0) {
               this.content = tagged.y();
            } else {
               throw new IllegalArgumentException("Bad tag for 'content'");
            }
         }
      } else {
         throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
      }
   }

   @Override
   public t_2 toASN1Primitive() {
      f_2 vector = new f_2(2);
      vector.a(this.oid);
      // A null content gives a one-element sequence. Otherwise content is wrapped under tag 0, the
      // tag the constructor requires when the output is read back.
      if (this.content != null) {
         vector.a(new L_2(0, this.content));
      }

      return new H_2(vector);
   }
}
