/*
 * Filters candidate entity spans found in a text. Two methods prune overlapping or nested spans
 * and keep the longer ones. Two others check the characters just before and after a span,
 * rejecting spans glued to an at sign, a unit or suffix character, or a cased letter. The span
 * checks expect start and end to lie within the text.
 */
package app.segment;

import dictionary.Entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public abstract class SpanFilter {
   public static final Pattern atSignPattern = Pattern.compile("@");
   public static final Pattern suffixCharPattern = Pattern.compile("(?:币|金|余|多|值|型|－|于)");
   public static final Pattern wordBoundaryPattern = Pattern.compile("(?:元|楼|号|人|万|亿|余|现|多|型|克|千|吨|个|笔|张|把|寸|尺|口|平|次|台|斤|米|－|安|伏|室|路|街|年|周|%)");
   public static List wordList = new ArrayList();
   public static List phraseList = new ArrayList();
   public static List bigramList = new ArrayList();
   public static List unigramList = new ArrayList();

   public static List removeOverlapping(List entities) {
      // Sorts the caller's list in place, longest first; the sort is stable, so equal lengths keep
      // their order. Each surviving entity marks every later entity that starts or ends inside it,
      // and marked entities are skipped and never mark others. With start 0, end 5 kept first, a
      // span from 3 to 7 is dropped while one from 5 to 8 is kept.
      entities.sort(Comparator.comparingInt(Entity::getLength).reversed());
      ArrayList kept = new ArrayList();
      ArrayList removed = new ArrayList();

      for (int i = 0; i < entities.size(); i++) {
         if (!removed.contains(i)) {
            Entity current = (Entity)entities.get(i);

            for (int j = i + 1; j < entities.size(); j++) {
               Entity other = (Entity)entities.get(j);
               if ((current.getEnd() > other.getStart() && other.getStart() >= current.getStart())
                  || other.getEnd() > current.getStart() && other.getEnd() <= current.getEnd()) {
                  removed.add(j);
               }
            }

            kept.add(current);
         }
      }

      return kept;
   }

   public static boolean isBoundaryClear(Entity entity, String text) {
      int end = entity.getEnd();
      int start = entity.getStart();
      // Rejects the span when the character just after its end or just before its start is "@"; in
      // "a@b" a span over "a" fails.
      if (end < text.length()) {
         String after = text.substring(end, Math.min(end + 1, text.length()));
         if (atSignPattern.matcher(after).find()) {
            return false;
         }
      }

      if (start > 0) {
         String before = text.substring(Math.max(0, start - 1), start);
         if (atSignPattern.matcher(before).find()) {
            return false;
         }
      }

      return true;
   }

   public static boolean startsWithCasedLetter(String text) {
      // Only the first character is tested, and digits, punctuation and CJK characters have no
      // case, so they pass. An empty string would throw, but the callers pass exactly one
      // character.
      return Character.isLowerCase(text.charAt(0)) || Character.isUpperCase(text.charAt(0));
   }

   public static List removeContained(List entities) {
      // Same greedy pass as removeOverlapping, but it drops only spans lying wholly inside a kept
      // one: after 0 to 5, a span from 1 to 4 goes while 3 to 7 stays.
      entities.sort(Comparator.comparingInt(Entity::getLength).reversed());
      ArrayList kept = new ArrayList();
      ArrayList removed = new ArrayList();

      for (int i = 0; i < entities.size(); i++) {
         if (!removed.contains(i)) {
            Entity current = (Entity)entities.get(i);

            for (int j = i + 1; j < entities.size(); j++) {
               Entity other = (Entity)entities.get(j);
               if (current.getStart() <= other.getStart() && other.getEnd() <= current.getEnd()) {
                  removed.add(j);
               }
            }

            kept.add(current);
         }
      }

      return kept;
   }

   public static boolean isValidSpan(Entity entity, String text) {
      int end = entity.getEnd();
      int start = entity.getStart();
      if (end < text.length()) {
         String after = text.substring(end, Math.min(end + 1, text.length()));
         // A following unit character such as "元" or "%" rejects the span, so in "100元" a span
         // over "100" is invalid; a following cased letter rejects it too.
         if (wordBoundaryPattern.matcher(after).find()) {
            return false;
         }

         String afterAgain = text.substring(end, Math.min(end + 1, text.length()));
         if (startsWithCasedLetter(afterAgain)) {
            return false;
         }
      }

      if (start > 0) {
         String before = text.substring(Math.max(0, start - 1), start);
         // A preceding suffix character or a preceding cased letter rejects the span, so "abc"
         // inside "xabc" fails.
         if (suffixCharPattern.matcher(before).find()) {
            return false;
         }

         String beforeAgain = text.substring(start - 1, start);
         if (startsWithCasedLetter(beforeAgain)) {
            return false;
         }
      }

      return true;
   }
}
