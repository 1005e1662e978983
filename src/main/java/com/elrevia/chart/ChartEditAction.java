/*
 * Records an undoable edit of a chart document. The constructor copies the whole document into a
 * backup, and apply and redo both swap the live document with that backup while holding its lock,
 * so each call flips between the two states. dispose drops both references, so neither method may
 * run afterwards.
 */
package com.elrevia.chart;

import com.f1j.mvc.UndoableEdit;
import com.seldelor.util.F1Exception;

public class ChartEditAction implements UndoableEdit {
   private String name;
   private ChartDocument model;
   private ChartDocument backup;

   public ChartEditAction(ChartDocument model, String name) throws F1Exception {
      this.model = model;
      this.backup = new ChartDocument();
      this.backup.copyFrom(this.model);
      this.name = name;
   }

   public void dispose() {
      this.backup = null;
      this.model = null;
   }

   public String getName() {
      return this.name;
   }

   public void apply() throws F1Exception {
      this.swapState();
   }

   // exchanges the current chart state with the saved copy
   private void swapState() throws F1Exception {
      this.model.getLock();

      try {
         // A third copy is required because copying the backup into the model would overwrite the
         // current state before the backup could take it.
         ChartDocument current = new ChartDocument();
         current.copyFrom(this.model);
         this.model.copyFrom(this.backup);
         this.backup.copyFrom(current);
      } finally {
         this.model.releaseLock();
      }

   }

   public void redo() throws F1Exception {
      this.swapState();
   }
}
