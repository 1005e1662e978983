/*
 * Scans a char array from pos to limit using parse weights that the table assigns to each char,
 * kept in a parallel weights array. loadFrom fills that array lazily from limit down to pos and
 * writes 0 at limit, which no digit or sign test accepts, so the scanning loops stop there. The
 * match methods move pos forward only on success and leave results in intValue, number, matchStart
 * or matchLength. Cursors with the same table can share one weights array through loadFrom or
 * copyFrom, while spareWeights keeps this cursor's own array so clear can return to it.
 */
package com.seldelor.util;

import com.f1j.math.MathUtil;

public class TokenCursor extends Obj
  implements ParseConstants
{
  public char[] chars;
  public int pos;
  public int limit;
  /**
   * Weights of chars; weightEnd is the lowest index already filled, and the fill steps stop at
   * pos.
   */
  public short[] weights;
  public int weightEnd;
  public short shortValue;
  public int intValue;
  public double number;
  public boolean hasDecimal;
  public int matchLength;
  public int matchStart;
  public boolean hasExponent;
  public boolean sawGroupSep;
  public WeightTableBase table;
  public TokenCursor savedCursor;
  /**
   * True only when chars came from setText, which lets later setText calls overwrite that array in
   * place.
   */
  boolean textOwned;
  /**
   * False while weights belongs to another cursor; spareWeights then still holds this cursor's own
   * array.
   */
  boolean spareWeightsOwned;
  short[] spareWeights;

  public TokenCursor(Group group)
  {
    table = WeightTable.getInstance(group, (group == null) ? 0 : group.getUILocaleId());
  }

  public TokenCursor(WeightTableBase weightTableBase, TextBuffer textBuffer)
  {
    table = weightTableBase;
    reset(textBuffer);
  }

  public TokenCursor(Group group, TextBuffer textBuffer) {
    table = WeightTable.getInstance(group, (group == null) ? 0 : group.getUILocaleId());
    reset(textBuffer);
  }

  /**
   * Completes the weights from weightEnd down to pos through the table.
   */
  protected final void fillWeights() {
    while (weightEnd > pos) {
      weightEnd -= 1;
      weights[weightEnd] = table.getParseWeight(chars[weightEnd]);
    }
  }

  /**
   * Reads upper-case hex digit weights ('0'-'9', 'A'-'F') into intValue. A negative max reads as
   * many as are present and needs at least one, leaving pos on the first non-digit; otherwise
   * exactly max digits are needed. For example, "1FG" unbounded gives 31 with pos on G. On failure
   * pos is restored.
   */
  protected final boolean matchHex(int max)
  {
    boolean unbounded = max < 0;

    if (unbounded) max = Integer.MAX_VALUE;
    int oldPos = pos;
    intValue = 0;
    short w = 0;
    int count;

    for (count = 0; (unbounded) || (count < max); count++) {
      w = weights[(pos++)];

      if ((w > 57) || (w < 48))
      {
        if ((w > 70) || (w < 65)) break;

        intValue = (intValue * 16 + (w - 65) + 10);
      }
      else
      {
        intValue = (intValue * 16 + (w - 48));
      }
    }

    boolean success;
    if (unbounded) success = count > 0; else
      success = count == max;
    if (success) {
      // The unbounded loop has already stepped past the non-digit that ended it.
      if (unbounded) pos -= 1;
    }
    else pos = oldPos;

    return success;
  }

  // characters below 'a' are their own weights; anything else goes through the table
  public final void fillWeightsQuick() {
    while (weightEnd > pos) {
      char c = chars[(--weightEnd)];
      if (c >= 'a') {
        weightEnd += 1;
        fillWeights();
        return;
      }
      weights[weightEnd] = (short)c;
    }
  }

  /**
   * Drops the text; if weights was shared, takes back this cursor's own array so later fills do
   * not write into another cursor's weights.
   */
  public final void clear() {
    chars = null;
    weightEnd = 0;
    limit = 0;
    pos = 0;
    textOwned = false;
    if (!spareWeightsOwned) {
      weights = spareWeights;
      spareWeightsOwned = true;
    }
  }

  /**
   * Parses a number with optional sign, group and decimal separators and an 'E' exponent into
   * number. Blanks are skipped only when the first weight is not a digit. Up to 16 significant
   * digits go into a long, later integer digits raise the scale, and MathUtil.scale combines the
   * two. On success pos moves past the number; the flags are set even on failure.
   */
  public final boolean matchNumber(short groupSep, short decimalSep)
  {
    hasExponent = (hasDecimal = sawGroupSep = false);

    int ptr = pos;
    short w = weights[ptr];
    if ((w > 57) || (w < 48))
    {
      char c = (ptr >= 0) && (ptr < limit) ? chars[ptr] : '\000';

      while ((c == ' ') || (c == '\t') || (c == '　')) {
        ptr++;
        c = (ptr >= 0) && (ptr < limit) ? chars[ptr] : '\000';
      }
      w = weights[ptr];
    }

    boolean neg = w == 45;
    if ((neg) || (w == 43)) {
      w = weights[(++ptr)];
    }

    // The number must start with a digit, or with the decimal separator followed by a digit.
    if ((w > 57) || (w < 48))
    {
      if (w != decimalSep) {
        return false;
      }
      short next = weights[(ptr + 1)];
      if ((next > 57) || (next < 48)) {
        return false;
      }
    }

    int scale = 0;
    long digits = 0L;
    int sigDigits = 0;

    // Leading zeros are not counted as significant.
    while (w == 48)
    {
      w = weights[(++ptr)];
    }

    if ((w <= 57) && (w >= 48)) {
      sigDigits++;
      digits = (w - 48);
      while (true) {
        w = weights[(++ptr)];
        if ((w <= 57) && (w >= 48)) {
          sigDigits++;
          if (sigDigits < 17)
            digits = (digits * 10L + (w - 48));
          else
            scale++;
          continue;
        }
        if (w != groupSep) break;

        // a group separator must follow a digit, or lie four places after the previous separator
        boolean validGroup;
        if (sawGroupSep) {
          validGroup = (ptr >= pos + 4) && (weights[(ptr - 4)] == groupSep);
        } else {
          validGroup = (ptr > pos) && (weights[(ptr - 1)] <= 57) && (weights[(ptr - 1)] >= 48);
        }
        if (!validGroup) break;

        // three digits must follow a group separator
        short d1 = weights[(ptr + 1)];
        if ((d1 > 57) || (d1 < 48)) break;
        short d2 = weights[(ptr + 2)];
        if ((d2 > 57) || (d2 < 48)) break;
        short d3 = weights[(ptr + 3)];
        if ((d3 > 57) || (d3 < 48)) break;
        sawGroupSep = true;
      }
    }

    // Trailing fraction zeros are dropped first, and zeros before the first significant digit only
    // lower the scale. For example, "1,234.50" gives digits 12345 and scale -1.
    if (w == decimalSep) {
      hasDecimal = true;
      int intStart = ptr + 1;
      while (true) { w = weights[(++ptr)];
        if ((w > 57) || (w < 48)) break;
      }
      int intEnd = ptr - 1;

      while ((intEnd >= intStart) && (weights[intEnd] == 48)) {
        intEnd--;
      }
      while ((intStart <= intEnd) && (sigDigits < 17)) {
        w = weights[(intStart++)];
        if (w == 48) {
          if (sigDigits != 0) {
            digits *= 10L;
            sigDigits++;
          }
        } else {
          digits = (digits * 10L + (w - 48));
          sigDigits++;
        }
        scale--;
      }
    }

    if ((w = weights[ptr]) == 69) {
      hasExponent = true;
      boolean expNeg = (w = weights[(++ptr)]) == 45;
      if ((expNeg) || (w == 43)) {
        w = weights[(++ptr)];
      }
      if ((w > 57) || (w < 48)) return false;

      int exponent = w - 48;
      while (true) { w = weights[(++ptr)];
        if ((w > 57) || (w < 48)) break;
        exponent = exponent * 10 + (w - 48);
      }

      if (expNeg) exponent = -exponent;
      scale += exponent;
    }

    // A number directly followed by a letter, a second decimal separator, '!' or ':' is not
    // accepted.
    if ((this.table.isLetter(w)) || (w == decimalSep) || (w == 33) || (w == 58))
    {
      return false;
    }
    number = (neg ? MathUtil.scale(-digits, scale) : MathUtil.scale(digits, scale));

    // Only finite results succeed.
    if ((number > Double.NEGATIVE_INFINITY) && (number < Double.POSITIVE_INFINITY)) {
      pos = ptr;
      return true;
    }
    return false;
  }

  /**
   * Reads an optional sign and then decimal digits into intValue; pos ends on the first non-digit,
   * or is restored when no digit follows. For example, "-12x" gives -12.
   */
  public final boolean matchInteger() {
    int oldPos = pos;
    boolean neg = false;

    short start = weights[(pos++)];
    // When the first weight is a sign, start is reloaded with the weight after it.
    if ((start != 0) && (((!(neg = start == 45)) && (start != 43)) || ((start = weights[(pos++)]) != 0))) {
      if ((start <= 57) && (start >= 48)) {
        intValue = (start - 48);
        while (true) {
          short w = weights[(pos++)];
          if ((w > 57) || (w < 48)) break;
          intValue = (intValue * 10 + (w - 48));
        }

        // Steps back off the non-digit that ended the loop.
        pos -= 1;

        if (neg) intValue = (-intValue);
        return true;
      }
    }
    pos = oldPos;
    return false;
  }

  public final boolean matchDigits() {
    int oldPos = pos;
    short start = weights[(pos++)];
    if ((start > 57) || (start < 48))
    {
      pos = oldPos;
      return false;
    }

    intValue = (start - 48);
    while (true) {
      short w = weights[(pos++)];
      if ((w > 57) || (w < 48)) break;
      intValue = (intValue * 10 + (w - 48));
    }

    pos -= 1;
    return true;
  }

  /**
   * A number outside min..max restores pos; for example, 13 fails the range 1..12.
   */
  public final boolean matchIntegerRange(int min, int max) {
    int oldPos = pos;
    if ((!(matchDigits())) || (intValue < min) || (intValue > max)) {
      pos = oldPos;
      return false;
    }

    return true;
  }

  /**
   * Skips the run of weights equal to cell.weight and stores its length in matchLength; returns
   * false when the run is empty.
   */
  public final boolean skipChars(CharCell cell)
  {
    int oldPos = pos;

    while (weights[pos] == cell.weight) pos += 1;

    matchLength = (pos - oldPos);
    if (matchLength <= 0) return false;

    return true;
  }

  /**
   * Reads up to four digits into shortValue and returns it. With no digit, or with five or more,
   * pos is restored and -1 returned: "2024" gives 2024, "12345" gives -1.
   */
  public final short readShortNumber()
  {
    int start = pos;
    while (true) {
      short w = weights[(pos++)];
      if ((w < 48) || (w > 57)) break;
      shortValue = (short)(w - 48);
      while (true) {
        w = weights[(pos++)];
        if ((w < 48) || (w > 57)) break;
        shortValue = (short)(shortValue * 10 + (w - 48));
      }

      pos -= 1;
      // Past four digits, the outer loop reads the non-digit at pos, which breaks to the failure
      // path.
      if (pos - start <= 4) return shortValue;
    }

    pos = start;
    return -1;
  }

  /**
   * Works on raw chars, so only the space and the ideographic space U+3000 are skipped.
   */
  public final void skipSpaces() {
    while ((pos < limit) && ((chars[pos] == ' ') || (chars[pos] == 12288)))
      pos += 1;
  }

  public final boolean matchWeights(short[] arr)
  {
    int n = arr.length;
    if ((n == 0) || (pos + n > limit)) return false;
    for (int i = 0; i < n; i++) {
      if (arr[i] != weights[(pos + i)]) return false;
    }
    matchStart = pos;
    pos += n;
    return true;
  }

  /**
   * Moves pos by n, clamped so it stays at or above 0, and tries a word match of the format's
   * weights there; on failure pos moves back.
   */
  public final boolean matchAhead(CachedFormat format, int n)
  {
    if (pos + n < 0) n = -pos;
    pos += n;
    if (matchWeightsWord(format.weights)) return true;
    pos -= n;
    return false;
  }

  /**
   * Same boundary rule as matchWeightsWord, with the string's weights taken from the table char by
   * char.
   */
  public final boolean matchString(String str) {
    int n = str.length();
    if ((n == 0) || (pos + n > limit)) return false;
    short w = (pos + n >= 0) && (pos + n < limit) ? weights[(pos + n)] : (short) 0;
    if ((this.table.isSymbol(w)) && (this.table.isSymbol(this.table.getParseWeight(str.charAt(n - 1))))) {
      return false;
    }
    for (int i = 0; i < n; i++) {
      if (this.table.getParseWeight(str.charAt(i)) != weights[(pos + i)]) {
        return false;
      }
    }
    matchStart = pos;
    pos += n;
    return true;
  }

  /**
   * Like matchWeights, but fails when the last weight of arr and the weight just after the match
   * (0 at limit) both pass table.isSymbol, so the match cannot run on into another symbol.
   */
  public final boolean matchWeightsWord(short[] arr)
  {
    int n = arr.length;
    if ((n == 0) || (pos + n > limit)) return false;
    short w = (pos + n >= 0) && (pos + n < limit) ? weights[(pos + n)] : (short) 0;
    if ((this.table.isSymbol(w)) && (this.table.isSymbol(arr[(n - 1)]))) {
      return false;
    }
    for (int i = 0; i < n; i++) {
      if (arr[i] != weights[(pos + i)]) return false;
    }
    matchStart = pos;
    pos += n;
    return true;
  }

  /**
   * Differs from matchWeightsWord only in letting a digit follow a match that ends in a symbol.
   */
  public final boolean matchWeightsLoose(short[] arr) {
    int n = arr.length;
    if ((n == 0) || (pos + n > limit)) return false;
    short w = (pos + n >= 0) && (pos + n < limit) ? weights[(pos + n)] : (short) 0;
    if ((this.table.isSymbol(w)) && ((w > 57) || (w < 48)) && (this.table.isSymbol(arr[(n - 1)])))
    {
      return false;
    }
    for (int i = 0; i < n; i++) {
      if (arr[i] != weights[(pos + i)]) return false;
    }
    matchStart = pos;
    pos += n;
    return true;
  }

  /**
   * Shares src's chars and weights rather than copying them; both ownership flags are cleared so
   * setText and clear will not treat them as this cursor's own.
   */
  public final void copyFrom(TokenCursor src) {
    chars = src.chars;
    pos = src.pos;
    limit = src.limit;
    weights = src.weights;
    weightEnd = src.weightEnd;
    spareWeightsOwned = (textOwned = false);
  }

  /**
   * Compares the rest of both cursors from the end; with different tables, cur's chars are
   * reweighed through this table. n1 ends at -1 only when every pair matched.
   */
  public final boolean sameRemaining(TokenCursor cur) {
    int n1 = limit - pos;
    int n2 = cur.limit - cur.pos;
    if (n1 != n2) return false;
    boolean sameTable = table == cur.table;
    if (sameTable)
      do { if (n1-- == 0) break;  } while (weights[(pos + n1)] == cur.weights[(cur.pos + n1)]);
    else
      do { if (n1-- == 0) break;  } while (weights[(pos + n1)] == table.getParseWeight(cur.chars[(cur.pos + n1)]));

    return n1 < 0;
  }

  /**
   * Succeeds only when the word match reaches limit; otherwise pos goes back to where the match
   * began.
   */
  public final boolean matchWeightsWordTail(short[] arr)
  {
    boolean b = matchWeightsWord(arr);
    if ((b) && (pos < limit))
    {
      b = false;
      pos = matchStart;
    }
    return b;
  }

  public final int indexOfChar(CharCell cell) {
    for (int p = pos; p < limit; p++) {
      if (weights[p] == cell.weight) return p;
    }
    return -1;
  }

  public final int indexOfWeight(short w) {
    for (int p = pos; p < limit; p++) {
      if (weights[p] == w) return p;
    }
    return -1;
  }

  /**
   * Uses the buffer's array without owning it and reweighs it from scratch.
   */
  public TokenCursor reset(TextBuffer text)
  {
    textOwned = false;
    chars = text.chars;
    pos = 0;
    limit = text.length;
    loadFrom(null);
    return this;
  }

  /**
   * Copies into the existing array only when it is owned and long enough, so a borrowed array is
   * never written.
   */
  public final void setText(String text) {
    int n = text.length();
    if ((!(textOwned)) || (chars.length < n)) {
      setChars(text.toCharArray(), 0, text.length());
      textOwned = true;
    } else {
      pos = 0;
      limit = n;
      text.getChars(0, n, chars, 0);
    }
    loadFrom(null);
  }

  public final void setChars(char[] arr, int start, int lim) {
    textOwned = false;
    chars = arr;
    pos = start;
    limit = lim;
    loadFrom(null);
  }

  public final boolean isSpaceAt(int offset) {
    if (pos + offset >= limit) return false;
    char c = chars[(pos + offset)];
    return (c == ' ') || (c == '\t') || (c == '\r') || (c == '\n') || (c == 12288);
  }

  /**
   * Returns the first weight after the run of weights equal to the one at pos, or 0 when the run
   * reaches limit.
   */
  public final short peekNextDifferent()
  {
    int p = pos;
    do
      p++;
    while ((p < limit) && (weights[p] == weights[(p - 1)]));
    return p < limit ? weights[p] : (short) 0;
  }

  public String toString() {
    return new String(chars, pos, limit - pos);
  }

  /**
   * With a source on the same table, fills the source's weights array down to this cursor's pos
   * and stores the new weightEnd back into the source, so both agree on what is filled.
   */
  public final void loadFrom(TokenCursor src) {
    if ((src != null) && (table == src.table)) {
      spareWeightsOwned = false;
      weights = src.weights;
      weightEnd = src.weightEnd;
      while (weightEnd > pos) {
        weightEnd -= 1;
        weights[weightEnd] = table.getParseWeight(chars[weightEnd]);
      }

      src.weightEnd = weightEnd;
      return;
    }
    if (!spareWeightsOwned) {
      weights = spareWeights;
      spareWeightsOwned = true;
    }
    // The array needs room for the 0 at limit; a new one gets 32 extra slots.
    if ((weights == null) || (weights.length <= limit))
      spareWeights = (weights = new short[limit + 32]);
    weights[(weightEnd = limit)] = 0;
    // Chars below 'a' are copied as their own weights until the first char at or above 'a'; from
    // there fillWeights uses the table.
    while (weightEnd > pos) {
      char c = chars[(--weightEnd)];
      if (c >= 'a') {
        weightEnd += 1;
        break;
      }

      weights[weightEnd] = (short)c;
    }

    fillWeights();
  }
}
