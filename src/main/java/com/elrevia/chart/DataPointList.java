/*
 * Keeps a list of DataPoint2 entries, each created with the list's current dimension as its
 * capacity. setDimension grows the existing points when the dimension changes, resize fills new
 * slots with fresh points, and sortByValue reorders the entries by ascending y.
 */
package com.elrevia.chart;

import com.seldelor.util.LockableBase;
import com.seldelor.util.Obj;

public class DataPointList extends LockableBase {
   private int dimension;

   void addPoint(double y, double x) {
      DataPoint2 point = new DataPoint2(this.dimension);
      point.setY(y);
      point.setX(x);
      super.add(point);
   }

   public DataPoint2 getPoint(int index) {
      DataPoint2 point = null;
      // An index at or past count returns null instead of failing.
      if (index < super.count) {
         point = (DataPoint2)super.items[index];
      }

      return point;
   }

   void setDimension(int dimension) {
      if (this.dimension != dimension) {
         this.dimension = dimension;

         for(int i = 0; i < super.count; ++i) {
            this.getPoint(i).ensureCapacity(this.dimension, true);
         }

      }
   }

   public void resize(int count, boolean preserve) {
      int oldCount = super.count;
      if (oldCount != count) {
         super.resize(count, preserve);

         // Only the slots between the old and the new count get fresh points; shrinking the list
         // adds none.
         for(int i = oldCount; i < count; ++i) {
            DataPoint2 point = new DataPoint2(this.dimension);
            super.items[i] = point;
         }

      }
   }

   // insertion sort on the y value
   void sortByValue() {
      LockableBase sorted = new LockableBase();

      for(int i = 0; i < super.count; ++i) {
         DataPoint2 point = this.getPoint(i);
         double value = point.getY();
         boolean inserted = false;
         int sortedCount = sorted.count;

         for(int j = 0; j < sortedCount; ++j) {
            // Strict less-than puts a point after earlier points with equal y, so ties keep their
            // order: y values 3, 1, 3 become 1, 3, 3 with the first 3 still ahead.
            if (value < ((DataPoint2)sorted.items[j]).getY()) {
               sorted.insertAt(j, 1);
               sorted.items[j] = point;
               inserted = true;
               break;
            }
         }

         if (!inserted) {
            sorted.add((Obj)point);
         }
      }

      // The sorted list holds each point exactly once, so copying its first count entries back
      // reorders this list in place.
      for(int i = 0; i < super.count; ++i) {
         super.items[i] = (Obj)sorted.items[i];
      }

   }
}
