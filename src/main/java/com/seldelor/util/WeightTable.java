/*
 * Returns a WeightTable for a locale ID, reusing an object cached on a Group when one exists.
 * getInstance normalizes the ID, asks the group for a cached object, and otherwise creates,
 * initializes and registers a new table. initAllWeightData adds weight ranges and sort sequences,
 * then applies locale adjustments from the two fields.
 */
package com.seldelor.util;

public class WeightTable extends WeightTableBase {

  public static WeightTable getInstance(Group grp, int localeID) {

    // Zero means no locale was given, so the factory default replaces it before the range check
    // below.
    if (localeID == 0) {
      localeID = Locale.s_localeInfoFactory.getDefault();
    }

    // IDs with the top bit clear but other high bits set fall back to a fixed locale
    if ((localeID & 0x80000000) == 0 && (localeID & 0xf0000000) != 0) {
      localeID = 1415342;
    }

    WeightTable wt = null;
    LocaleObj lo = grp == null
        ? null
        : grp.getLocaleObj(WeightTableBase.getObjType(), localeID, localeID);

    // On a cache miss the new table is initialized and added to the group, so a later lookup on
    // that group can find it.
    if (lo == null) {
      try {
        wt = (WeightTable) Locale.createLocalizedInstance(
            weightTableClass != null
            ? weightTableClass
            : (weightTableClass = class$("")),
            localeID);
      }
      catch (Throwable _t) {
        // Any failure while creating the localized instance falls back to a plain WeightTable, so
        // init always runs on a non-null table.
        wt = new WeightTable();
      }

      wt.init(localeID);

      if (grp != null) {
        grp.addLocaleObj(wt);
      }
    }
    else {
      wt = (WeightTable) lo;
    }
    return wt;
  }

  protected void initAllWeightData() {
    addWeightData((char)0, (char)383,  "");
    addWeightData((char)768, (char)879,  "");
    addWeightData((char)8192, (char)8591,  "");
    addWeightData((char)9216, (char)9471,  "");
    addWeightData((char)65280, (char)65519,  "");
    setSortSequences("");
    // Runs after the ranges and sort sequences are added.
    localeAdjustments(adjustments, sortSequenceData);
  }

  static Class class$(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // Turns the checked exception into an unchecked error.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private int[] adjustments = {};
  private char[][] sortSequenceData = {
      null,
      null,
      "".toCharArray(),
      null,
      "".toCharArray(),
      "".toCharArray()
  };

  /**
   * Filled on first use by getInstance.
   */
  static Class weightTableClass;

}
