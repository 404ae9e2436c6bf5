package unnamed;

import java.util.Vector;

/**
 * An object the knows how to piece together a sequence of more than one
 * TextRun and find a reasonable place to advance through navigation or
 * expand to on selection based on a position within the text block.
 *
 *
 */

public class BoundaryScanner {

   Vector elements;

   private final int STATE_START = 0;
   private final int STATE_WHITESPACE = 1;
   private final int STATE_WORD = 2;
   private final int STATE_PUNCTUATION = 3;
   private final int STATE_MIXED_START = 4;
   private final int STATE_MIXED_SPACE = 5;
   private final int STATE_MIXED_WORD = 6;
   private final int STATE_MIXED_OTHER = 7;
   private final int STATE_END = 8;

   /**
    * Create an object that will use a vector of TextRuns for calculations.
    *
    * @param e the text elements
    */
   public BoundaryScanner(Vector e) {
      elements = e;
   }

   /**
    * Find the word boundary reached by moving from the given position
    * across the text runs.
    *
    * @param forward direction to look for boundary
    * @param inclusive position of location to scan from
    * @param inclusiveElementIndex index of the recently current element
    * @param anchor position of anchor
    * @return position of new boundary
    */
   public int findBoundary(boolean forward, int inclusive, int inclusiveElementIndex,
         int anchor) {
      int position = inclusive;
      int elementIndex = inclusiveElementIndex;
      TextRun element = (TextRun) elements.elementAt(elementIndex);
      String text = element.getText();
      // Forward scanning steps the inner position down by one; backward scanning steps it up by
      // one.
      int increment = -1;
      int maximumElement = 0;
      int bound = element.getStart();
      // Forward starts in the mixed states, which skip leading whitespace before a word; backward
      // uses the plain states.
      int state = STATE_MIXED_START;

      if (!forward) {
         increment = 1;
         maximumElement = elements.size();
         bound = element.getEnd();
         state = STATE_START;
      }

      boolean fin = false;
      int baseStart = element.getStart();
      int innerPosition = anchor;
      int nextState = 65535;

      while (fin == false) {
         if (forward) {
            // The character read is the one just before innerPosition, at innerPosition - 1 -
            // baseStart.
            if (innerPosition > bound) {
               innerPosition = innerPosition + increment;
               state = nextState(text.charAt(innerPosition - baseStart),
                                 state);
            } else {
               state = STATE_END;
            }

            if (state == STATE_END) {
               fin = true;
            } else {
               position += increment;

               // At the start of this text block, continue in the
               // previous one if there is one
               if (innerPosition <= bound) {
                  elementIndex += increment;
                  // maximumElement is 0 here, so moving past index 0 ends the scan.
                  if (elementIndex >= maximumElement) {
                     element = (TextRun) elements.elementAt(elementIndex);
                     text = element.getText();
                     innerPosition = element.getEnd();
                     bound = element.getStart();
                     baseStart = element.getStart();
                  } else {
                     fin = true;
                  }
               }
            }
         } else {
            // If we are outside any real text, then see if we can move to the
            // next text block
            if (innerPosition >= bound) {
               elementIndex += increment;
               if (elementIndex < maximumElement) {
                  element = (TextRun) elements.elementAt(elementIndex);
                  text = element.getText();
                  innerPosition = element.getStart();
                  bound = element.getEnd();
                  baseStart = element.getStart();
               } else {
                  fin = true;
               }
            }

            if (!fin) {
               state = nextState(text.charAt(innerPosition - baseStart),
                                 state);

               if (state == STATE_END) {
                  fin = true;
               } else {
                  position += increment;
                  innerPosition += increment;
               }
            }
         }
      }

      // The position moves once per character consumed, so the result is the last position before
      // the character that ended the state.
      return position;
   }

   /**
    * States: 0 start, 1 whitespace, 2 word, 3 punctuation, 4 to 7 the mixed variants, 8 end.
    */
   protected int nextState(char c, int state) {
      int nextState = state;

      switch (state) {
         case 0:
            if (Character.isWhitespace(c)) {
               nextState = 1;
            } else if (Character.isLetterOrDigit(c)) {
               nextState = 2;
            } else {
               nextState = 3;
            }

            break;

         case 1:

            if (!Character.isWhitespace(c)) {
               // Whitespace runs end at the first non-space character.
               nextState = 8;
            }

            break;

         case 2:

            if (Character.isWhitespace(c)) {
               nextState = 1;
            } else if (!Character.isLetterOrDigit(c)) {
               nextState = 8;
            }

            break;

         case 3:

            if (Character.isWhitespace(c)) {
               nextState = 1;
            } else if (Character.isLetterOrDigit(c)) {
               nextState = 8;
            }

            break;

         case 4:

            if (Character.isWhitespace(c)) {
               nextState = 5;
            } else if (Character.isLetterOrDigit(c)) {
               nextState = 6;
            } else {
               nextState = 7;
            }

            break;

         case 5:

            // Leading whitespace is skipped until a word or punctuation decides the state.
            if (!Character.isWhitespace(c)) {
               if (Character.isLetterOrDigit(c)) {
                  nextState = 6;
               } else {
                  nextState = 7;
               }
            }

            break;

         case 6:

            if (!Character.isLetterOrDigit(c)) {
               nextState = 8;
            }

            break;

         case 7:

            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
               nextState = 8;
            }

            break;
      }

      return nextState;
   }
}
