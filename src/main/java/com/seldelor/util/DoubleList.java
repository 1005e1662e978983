/*
 * Keeps doubles in a growable array whose capacity is separate from the count. add appends through
 * ensureCapacity, which both resizes the array and sets the count; get and set index the array
 * without checking the count.
 */
package com.seldelor.util;

public class DoubleList extends Obj {
  private double[] values;
  private int count;

  public int add(double value) {
    int idx = count;
    ensureCapacity(idx + 1, false);
    values[idx] = value;
    return idx;
  }

  public final int size() {
    return count;
  }

  public double get(int index) {
    return values[index];
  }

  /**
   * With exact false, the array grows only when n exceeds capacity, by a sixth of the count
   * clamped to 4..1024, so adding one to an empty list gives 4 slots. With exact true it is
   * resized to exactly n, or dropped when n is 0.
   */
  public void ensureCapacity(int n, boolean exact) {
    int oldCap = values == null ? 0 : values.length;
    int newCap = n;

    if (!(exact)) {
      if (n > oldCap) {
        newCap = oldCap + Math.min(1024, Math.max(4, count / 6));
        if (newCap < n) newCap = n;
      } else {
        newCap = oldCap;
      }

    }

    if (newCap != oldCap) {
      if (newCap > oldCap) {
        double[] newArr = new double[newCap];
        if (oldCap > 0) System.arraycopy(values, 0, newArr, 0, oldCap);
        values = newArr;
      } else if (newCap > 0) {
        try {
          double[] newArr = new double[newCap];
          System.arraycopy(values, 0, newArr, 0, newCap);
          values = newArr;
        } catch (OutOfMemoryError localOutOfMemoryError) {
        }
      } else {
        values = null;
      }
    }
    count = n;
  }

  public void set(int index, double value) {
    values[index] = value;
  }
}
