/*
 * Holds one data point as a list of doubles, with x in slot 0, y in slot 1 and weight in slot 2;
 * the constructor reserves the requested capacity.
 */
package com.elrevia.chart;

import com.seldelor.util.DoubleList;

public class DataPoint2 extends DoubleList {
   DataPoint2(int capacity) {
      this.ensureCapacity(capacity, true);
   }

   public double getWeight() {
      return this.get(2);
   }

   public double getY() {
      return this.get(1);
   }

   public double getX() {
      return this.get(0);
   }

   void setWeight(double value) {
      this.set(2, value);
   }

   void setY(double value) {
      this.set(1, value);
   }

   void setX(double value) {
      this.set(0, value);
   }
}
