package com.quavivan.calc;

/**
 * The engine's set of interned formulas: a hash table of FormulaRef chains, so equal formulas are
 * stored once and shared.
 */
public class FormulaPool {
    /**
     * The number of buckets.
     */
    int size;
    FormulaRef[ ] buckets;
    private int count;

    public FormulaPool () {
        size= 64;
        buckets= new FormulaRef[size];
    }

    /**
     * Returns the stored formula equal to f, or stores f and returns it. The hash is computed
     * again first, since the tokens may have changed since the last time.
     */
    FormulaRef intern (FormulaRef f) {
        f.computeHash();
        int h=  f.hash;
        for (FormulaRef p=buckets[(h & 0x7fffffff) % size]; p != null; p= p.next)
          if ((p == f) || ((p.hash == h) && (p.flags == f.flags) && sameTokens(p.firstToken, f.firstToken)))
            return  p;
        if (count >= size * 2)
          rehash(size * 2);
        int b=  (h & 0x7fffffff) % size;
        f.next= buckets[b];
        buckets[b]= f;
        ++count;
        return  f;
    }

    private static boolean sameTokens (Expr a, Expr b) {
        for (; (a != null) && (b != null); a= a.next, b= b.next)
          if (!a.sameAs(b))
            return  false;
        return  a == b;
    }

    private void rehash (int newSize) {
        FormulaRef[ ] old=  buckets;
        buckets= new FormulaRef[newSize];
        size= newSize;
        for (int i=0; i < old.length; ++i)
          for (FormulaRef f=old[i], n; f != null; f= n) {
              n= f.next;
              int b=  (f.hash & 0x7fffffff) % size;
              f.next= buckets[b];
              buckets[b]= f;
          }
    }

    /**
     * The number of formulas stored.
     */
    int size () {
        return  count;
    }

    void clearMarks () {
        for (int i=0; i < size; ++i)
          for (FormulaRef f=buckets[i]; f != null; f= f.next)
            f.used= false;
    }

    int countUsed () {
        int n=  0;
        for (int i=0; i < size; ++i)
          for (FormulaRef f=buckets[i]; f != null; f= f.next)
            if (f.used)
              f.index= n++;
        return  n;
    }

    /**
     * Drops the formulas that were not marked since clearMarks.
     */
    void sweep () {
        for (int i=0; i < size; ++i) {
            FormulaRef prev=  null;
            for (FormulaRef f=buckets[i]; f != null; f= f.next)
              if (f.used)
                prev= f;
              else {
                  if (prev == null)
                    buckets[i]= f.next;
                  else
                    prev.next= f.next;
                  --count;
              }
        }
    }
}
