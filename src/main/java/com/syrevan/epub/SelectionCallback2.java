/*
 * Events a selection overlay sends its listener, plus queries for double-page layout and for a
 * caret covering a range.
 */
package com.syrevan.epub;

interface SelectionCallback2 {
   public void selectionStarted() ;
   public void selectionCancelled();
   public void selectionEnded();
   public void selectionChanged(int start, int end);
   public boolean isDoublePaged();
   public Caret getFixedCaret(int start, int end);
}
