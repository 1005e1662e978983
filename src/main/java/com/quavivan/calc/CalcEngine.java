package com.quavivan.calc;

import com.f1j.paint.Insets2;
import com.f1j.paint.InsetsList;
import com.f1j.spreadsheet.AnchorPosition;
import com.f1j.spreadsheet.BookFormula;
import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cache;
import com.quavivan.calc.CalcValue;
import com.f1j.spreadsheet.CellAttributes;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.ConditionalFormatGroup;
import com.f1j.spreadsheet.FixupListener;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.FormulaCellIterator;
import com.f1j.spreadsheet.FormulaContainer;
import com.f1j.spreadsheet.FormulaReader;
import com.f1j.spreadsheet.FormulaWriter;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectIterator;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.LockableBase;
import com.seldelor.util.Mapper;
import com.seldelor.util.NumberValue;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjVector;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.ThreadPool;
import com.seldelor.util.TokenCursor;

public class CalcEngine extends Base implements com.f1j.ss.CalcEngine, Runnable
{
  /**
   * Set by invalidateSupBooks and by getScope whenever a scope gains a referencing book;
   * checkSupBooks then runs updateSupBooks before parsing, evaluation or recalculation, and
   * updateSupBooks clears it only after finishing.
   */
  boolean supBooksInvalid;
  /**
   * Set by scheduleGC and cleared at the end of collectGarbage; checkGC collects only while it is
   * set, so repeated scheduleGC calls queue a single pass.
   */
  boolean gcScheduled;
  public Group group;
  /**
   * Reusable area token: fixup loads each conditional-format range and each object anchor into it
   * so fixupRef can move them like a formula reference, then reads the corners back.
   */
  LocalAreaToken scratchArea = new LocalAreaToken(0, 0, 0, 0, false, false, false, false, (short)37, 0);
  /**
   * True from the moment scheduleInvoke queues this engine until run's finally block; it keeps the
   * pool from holding more than one pending run.
   */
  private boolean invokePending;
  /**
   * Set when a run is interrupted; a later interrupted run that finds it set does not queue a
   * second retry, and it is cleared once the retry has been queued.
   */
  boolean retryPending;
  FormulaCellIterator cellIterator;
  FormulaEvaluator activeEvaluator;
  CellNode currentCell;
  CellNode previousCell;
  Cache cache;
  /**
   * Each NameScope here stands for a book, or for a name when no book is given; lookups store the
   * found position back with setIndex.
   */
  ObjVector scopes;
  boolean modified;
  /**
   * Sheet spans within a scope; startRow and endRow of each entry hold its first and last sheet
   * numbers, as every comparison against firstSheet and lastSheet shows, and -1..-1 marks a span
   * with no valid sheets.
   */
  ObjVector ranges;
  /**
   * Interns formulas so equal ones resolve to one shared object, which is why fixup compares
   * results by identity and why a formula must be copied before it is changed.
   */
  FormulaPool formulaPool;
  SumAccumulator sumAccumulator;
  BooleanAggregate andAccumulator;
  BooleanAggregate orAccumulator;
  CountAccumulator countAllAccumulator;
  CountAggregate countAccumulator;
  AverageAccumulator averageAccumulator;
  GeometricMeanAccumulator geometricMeanAccumulator;
  MaxAccumulator maxAccumulator;
  MinAccumulator minAccumulator;
  GeometricSumAccumulator geometricSumAccumulator;
  ProductAccumulator productAccumulator;
  VarianceAccumulator sampleVarianceAccumulator;
  VarianceAccumulator populationVarianceAccumulator;
  VarianceAccumulator sampleVarianceAAccumulator;
  VarianceAccumulator populationVarianceAAccumulator;
  SumSquaresAccumulator sumSquaresAccumulator;
  // MIRR's accumulator: its growth and discount factors are set before each use.
  DecayAccumulator rateParams;
  // Set while references are marked when a formula calls an add-in function.
  boolean hasAddIns;
  /**
   * Source block of the current move, copied from fixup's arguments and read by fixupRef for each
   * reference; rows run 0 to 1073741823 and columns 0 to 32767.
   */
  BookImpl srcBook;
  int srcFirstSheet;
  int srcFirstRow;
  int srcFirstCol;
  int srcLastSheet;
  int srcLastRow;
  int srcLastCol;
  /**
   * Destination block of the current move; with the source it gives rowShift and colShift, and a
   * reference lying wholly inside it that did not move itself is marked deleted.
   */
  BookImpl dstBook;
  int dstFirstSheet;
  int dstFirstRow;
  int dstFirstCol;
  int dstLastSheet;
  int dstLastRow;
  int dstLastCol;
  /**
   * From fixup flag bit 0x1: references and object anchors that partly overlap the destination are
   * trimmed to stop short of it instead of being left alone.
   */
  boolean clipOverlaps;
  /**
   * From flag bit 0x4: fixupFormula skips a formula's first token when its code is 1.
   */
  boolean skipLeadingToken;
  /**
   * From flag bits 0x20 and 0x10; when neither is set, noExpand is true and references are never
   * stretched at the edge of the source block.
   */
  boolean expandAfter;
  boolean expandBefore;
  boolean noExpand;
  /**
   * While set, which happens only inside fixupRefsTo, fixupFormula ignores coordinates and only
   * re-resolves named references to this name.
   */
  NamedRange targetName;
  /**
   * Position of the cell owning the formula being fixed; relative parts are stored as offsets from
   * it. Both are zero outside the cell pass, so relative parts are then read as absolute.
   */
  int baseRow;
  int baseCol;
  /**
   * Destination corner minus source corner, e.g. source row 8 and destination row 5 give rowShift
   * -3.
   */
  int rowShift;
  int colShift;
  /**
   * When true, relative rows and columns count as not moving, so only absolute parts follow the
   * move; fixup sets it before defined names and book formulas and clears it for cell formulas and
   * object anchors.
   */
  boolean relativeFixed;
  /**
   * True only during the cell pass; the edge-expansion tests in fixupRef use it to spare a one-row
   * or one-column reference on the formula's own row or column.
   */
  boolean inCellFormulas;
  /**
   * True until the formula being fixed is first changed; the first change copies it, because the
   * original may be interned and shared.
   */
  boolean copyOnWrite;
  /**
   * True when the formula's cell lies in the destination, meaning it has already moved; its
   * relative offsets were measured from the old position, so adjustRow and adjustCol subtract the
   * shift.
   */
  boolean cellMoved;
  /**
   * Token being fixed; after a copy it points to the matching token of the copy, so the walk
   * continues in the copy.
   */
  Expr currentToken;
  /**
   * Result of the last fixupRef call: the reference was pushed off the sheet or wholly covered by
   * the destination.
   */
  boolean refDeleted;
  /**
   * Formula being fixed; replaced by its copy on first change, and fixupFormula interns it when it
   * is no longer the original.
   */
  FormulaRef currentFormula;
  /**
   * Free lists of parsers, evaluators and text builders, linked through nextFree, linkedEvaluator
   * and next; collectGarbage drops all three.
   */
  private FormulaParser parserPool;
  FormulaEvaluator evaluatorPool;
  FormulaTextBuilder unparserPool;
  /**
   * Fifty-one text buffers shared by every text builder, created on the first unparse.
   */
  TextBuffer[] unparseBuffers;
  /**
   * Changes class resolution for the formula under construction: operands of value class 2 then
   * demand array evaluation, and operand class 64 becomes 96.
   */
  protected boolean arrayFormula;
  /**
   * Set, an engine that builds its own nodes for references and constants builds the plain ones.
   */
  protected boolean useBase;
  /**
   * Head and tail of the token list of the formula being built; push appends at lastToken.
   */
  protected Expr firstToken;
  protected Expr lastToken;
  /**
   * Operand stack: the slot at stackTop holds the token that completes the newest operand, and -1
   * means empty. Each operand's tokens run from the token after the previous slot's token up to
   * its own slot's token.
   */
  protected Expr[] tokenStack;
  protected int stackTop;
  /**
   * Branches waiting for a target; push aims every one of them at the next token it appends and
   * empties this stack.
   */
  protected Branch[] pendingBranches;
  protected int pendingBranchTop;
  /**
   * Counts finishFormula calls, whether or not the result was already interned.
   */
  protected int formulaCount;
  /**
   * Holder left over when interning found an equal formula; the next finishFormula reuses it
   * instead of allocating.
   */
  FormulaRef spareFormula;
  
  protected void addPendingBranch(Branch branch)
  {
    try
    {
      // Pre-increments the top; when it reaches the array length, Obj.checkSize is asked for an
      // array that holds that index before the branch is stored.
      if (++this.pendingBranchTop == this.pendingBranches.length) {
        this.pendingBranches = ((Branch[])Obj.checkSize(Class.forName(Mapper.m_strMap[11]), this.pendingBranches, this.pendingBranchTop + 1, this.pendingBranchTop / 2));
      }
      this.pendingBranches[this.pendingBranchTop] = branch;
    }
    catch (Throwable e)
    {
    }
  }
  
  protected void setTokenClass(Expr expr, short tokenClass)
  {
    expr.setTokenClass(tokenClass);
  }
  
  /**
   * Puts an ArrayEvalToken in front of every token whose value class is 3: the eval token takes
   * the token's place and replaceTokenIn redirects links to it, then the token is chained right
   * after it with result class 1. The walk resumes at the token's old successor, so the inserted
   * node is not revisited. firstToken must not be null.
   */
  protected void insertArrayEvalTokens()
  {
    Expr token = this.firstToken;
    do
    {
      if (token.getValueClass() == 3)
      {
        Expr evalToken = new ArrayEvalToken(token.getArgCount());
        replaceTokenIn(this.firstToken, token, evalToken);
        token.next = evalToken.next;
        evalToken.next = token;
        token.setResultClass((short)1);
      }
      token = token.next;
    } while (token != null);
  }
  
  /**
   * When a token of value class 3 is present, the work is done on a copy because the formula may
   * be interned and shared; firstToken is borrowed to hand the copy to insertArrayEvalTokens and
   * cleared after, and the copy is interned before it is returned.
   */
  protected FormulaRef addArrayEvaluation(FormulaRef formula)
  {
    Expr token = formula.firstToken;
    while (token != null)
    {
      if (token.getValueClass() == 3)
      {
        FormulaRef copy = formula.copy(BookImpl.formulaContext);
        this.firstToken = copy.firstToken;
        insertArrayEvalTokens();
        this.firstToken = null;
        formula = intern(copy);
      }
      token = token.next;
    }
    return formula;
  }
  
  protected short resolveArgClasses(Function function, int argCount)
  {
    // Reads the top argCount stack slots. For functions without array arguments tokens are left
    // alone: the result is 3 if any argument has value class 1 or 3, or class 2 inside an array
    // formula, and otherwise 0.
    if (!function.acceptsArrays())
    {
      int needsArray = 0;
      for (int i = 0; i < argCount; i++) {
        switch (this.tokenStack[(this.stackTop - i)].getValueClass())
        {
        case 1: 
          needsArray = 1;
          break;
        case 2: 
          if (this.arrayFormula) {
            needsArray = 1;
          }
          break;
        case 3: 
          needsArray = 1;
          break;
        default:
          break;
        }
      }
      if (needsArray != 0) {
        return 3;
      }
      return 0;
    }
    // Functions taking arrays always return 0; instead each argument's tokens are scanned. With
    // stackTop 5 and argCount 2, the first argument runs from after tokenStack[3] to
    // tokenStack[4], the second from after tokenStack[4] to tokenStack[5]. acceptsArray receives
    // the 1-based position, since arg is incremented first.
    int arg = 0;
    while (arg < argCount)
    {
      int index = this.stackTop - argCount + arg++;
      // A negative index means the first argument begins at the head of the list.
      Expr token = index >= 0 ? this.tokenStack[index].next : this.firstToken;
      Expr argEnd = this.tokenStack[(index + 1)];
      boolean arrayArg = function.acceptsArray(arg);
      while (token != null)
      {
        // A class-3 token in an argument that takes arrays gets an ArrayEvalToken in front and
        // result class 1; elsewhere it gets result class 0.
        if (token.getValueClass() == 3)
        {
          if (arrayArg)
          {
            Expr evalToken = new ArrayEvalToken(token.getArgCount());
            replaceTokenIn(this.firstToken, token, evalToken);
            token.next = evalToken.next;
            evalToken.next = token;
            token.setResultClass((short)1);
          }
          else
          {
            token.setResultClass((short)0);
          }
        }
        if (token == argEnd) {
          break;
        }
        token = token.next;
      }
    }
    return 0;
  }
  
  /**
   * Does nothing unless scheduleGC set the flag; sheet links are refreshed before collecting, and
   * noBooks is true when the cache is empty.
   */
  public void checkGC(boolean interruptible)
    throws InterruptedException
  {
    if (this.gcScheduled)
    {
      checkSupBooks();
      boolean noBooks = this.cache.count == 0;
      collectGarbage(interruptible, noBooks);
    }
  }
  
  public void checkInvokeLater(BookImpl book)
  {
    if (((BookGroup)book.relatedBooks).recalcPending) {
      scheduleInvoke();
    }
  }
  
  /**
   * Recalculates through at most one book: it scans the related group from the last book down,
   * skips non-automatic books when autoOnly is set, calls recalc on the first one left and stops.
   * Nothing happens unless the group is marked pending.
   */
  public void checkRecalc(BookImpl book, boolean interruptible, boolean autoOnly)
    throws InterruptedException
  {
    checkSupBooks();
    BookGroup related = book.relatedBooks;
    if (related.recalcPending)
    {
      BookImpl[] books = related.books;
      for (int i = books.length; i-- > 0;)
      {
        BookImpl relatedBook = books[i];
        if ((autoOnly) && (!relatedBook.isAutoRecalc())) {
          continue;
        }
        recalc(relatedBook, interruptible, false);
        return;
      }
    }
  }
  
  /**
   * Settles the class bits (mask 0x60 of the code) of each operand on top of the stack and returns
   * the operator's result class.
   */
  protected short resolveOperatorClass(Operator operator)
  {
    int argCount = operator.getArgCount();
    int needsArray = 0;
    for (int i = 0; i < argCount; i++)
    {
      Expr token = this.tokenStack[(this.stackTop - i)];
      short oldClass = (short)((short)token.code & 0x60);
      short newClass = oldClass;
      // Operators returning a reference turn class-64 operands into 32 and return 2 regardless of
      // array needs; others turn 32 into 64, then 64 into 96 in an array formula, and return 3
      // when any operand has value class 1 or 3, or 2 inside an array formula, else 0.
      if (operator.returnsReference)
      {
        if (oldClass == 64) {
          newClass = 32;
        }
      }
      else
      {
        if (oldClass == 32) {
          newClass = 64;
        }
        if ((newClass == 64) && (this.arrayFormula)) {
          newClass = 96;
        }
        switch (token.getValueClass())
        {
        case 1: 
          needsArray = 1;
          break;
        case 2: 
          if (this.arrayFormula) {
            needsArray = 1;
          }
          break;
        case 3: 
          needsArray = 1;
          break;
        default:
          break;
        }
      }
      if (newClass != oldClass) {
        setTokenClass(token, newClass);
      }
    }
    if (operator.returnsReference) {
      return 2;
    }
    if (needsArray != 0) {
      return 3;
    }
    return 0;
  }
  
  public void checkSupBooks()
  {
    if (this.supBooksInvalid) {
      updateSupBooks();
    }
  }
  
  // Copies the formula before its first change; optionally replaces the current token with an error constant.
  void copyCurrentFormula(boolean markError)
  {
    // The copy is walked in step with the original until the current token is reached, so
    // currentToken ends up on the token at the same position in the copy and later changes touch
    // only the copy.
    if (this.copyOnWrite)
    {
      FormulaRef copy = this.currentFormula.copy(BookImpl.formulaContext);
      Expr token = this.currentFormula.firstToken;
      Expr copyToken = copy.firstToken;
      while (token != this.currentToken)
      {
        token = token.next;
        copyToken = copyToken.next;
      }
      this.currentToken = copyToken;
      this.currentFormula = copy;
      this.copyOnWrite = false;
    }
    // The replacement is a ValueToken with code 28, value type 4 and value 4.0 that keeps the old
    // token's argInfo; as it becomes the current token, the fixupFormula walk goes on from its
    // successor.
    if (markError)
    {
      ValueToken errorToken = new ValueToken((short)28, this.currentToken.argInfo);
      errorToken.valueType = 4;
      errorToken.value = 4.0D;
      this.currentFormula.firstToken = replaceTokenIn(this.currentFormula.firstToken, this.currentToken, errorToken);
      this.currentToken = errorToken;
    }
  }
  
  /**
   * Bounds are inclusive on both ends; sheets are checked by the caller.
   */
  boolean inDestination(int row, int col)
  {
    if ((row >= this.dstFirstRow) && (row <= this.dstLastRow) && (col >= this.dstFirstCol) && (col <= this.dstLastCol)) {
      return true;
    }
    return false;
  }
  
  /**
   * Sheet links are refreshed first; evaluation is delegated to the sheet book's related-book
   * group.
   */
  public CalcValue evaluate(Formula formula, SheetImpl sheet, int row, int col, boolean arrayContext)
  {
    checkSupBooks();
    RecalcBook recalcBook = (RecalcBook)sheet.book.relatedBooks;
    return recalcBook.evaluateCell((FormulaRef)formula, sheet, row, col, arrayContext);
  }
  
  /**
   * Parses with no flags; parse returns null for empty text, which is reported as F1Exception code
   * 4.
   */
  public CalcValue evaluate(String text, SheetImpl sheet, int row, int col, boolean arrayContext, BasicLocaleInfo info)
    throws F1Exception
  {
    BookImpl book = (BookImpl)sheet.getBook();
    Formula formula = parse(text, book, sheet, row, col, 0, info);
    if (formula == null) {
      throw new F1Exception((short)4);
    }
    return evaluate(formula, sheet, row, col, arrayContext);
  }
  
  /**
   * Linear search by scope and sheet span; unlike getRange it neither stores the index nor creates
   * a missing range.
   */
  CellRangeRef findRange(NameScope scope, int firstSheet, int lastSheet)
  {
    for (int i = 0; i < this.ranges.count; i++)
    {
      LockableBase list = this.ranges;
      CellRangeRef range = (CellRangeRef)((i >= list.count) ? null : list.items[i]);
      if ((range.sheetRef == scope) && (range.startRow == firstSheet) && (range.endRow == lastSheet)) {
        return range;
      }
    }
    return null;
  }
  
  /**
   * Returns the first scope whose matches accepts the book with addIn false and no name, or null.
   */
  NameScope findScope(BookImpl book)
  {
    for (int i = 0; i < this.scopes.count; i++)
    {
      LockableBase list = this.scopes;
      NameScope scope = (NameScope)((i >= list.count) ? null : list.items[i]);
      if (scope.matches(book, false, null)) {
        return scope;
      }
    }
    return null;
  }
  
  /**
   * Interns the list starting at firstToken. When the pool already holds an equal formula, that
   * one is returned and the new holder is emptied (hash 0, no tokens) and kept for reuse, so
   * callers may receive a shared object.
   */
  protected FormulaRef finishFormula()
  {
    FormulaRef formula = this.spareFormula;
    if (formula != null) {
      this.spareFormula = null;
    } else {
      formula = new FormulaRef();
    }
    formula.firstToken = this.firstToken;
    formula.computeHash();
    this.formulaCount += 1;
    FormulaRef interned = intern(formula);
    if (interned != formula)
    {
      this.spareFormula = formula;
      formula.hash = 0;
      formula.firstToken = null;
    }
    return interned;
  }
  
  /**
   * Moves one reference for the move recorded by fixup, reporting an off-sheet or overwritten
   * reference through refDeleted and writing changes through copy-on-write.
   */
  void fixupRef(Expr ref)
  {
    CellRangeRef oldRange = ref.getRange();
    CellRangeRef newRange = oldRange;
    BookImpl book;
    int firstSheet;
    int lastSheet;
    // A 3D reference takes its book and sheets from its range, swapped when stored reversed unless
    // the last sheet is negative; a plain reference lives on the sheet the iterator is visiting.
    if (oldRange != null)
    {
      book = oldRange.sheetRef.book;
      if (((firstSheet = oldRange.startRow) > (lastSheet = oldRange.endRow)) && (lastSheet >= 0))
      {
        int swap = firstSheet;
        firstSheet = lastSheet;
        lastSheet = swap;
      }
    }
    else
    {
      book = this.cellIterator.book;
      firstSheet = lastSheet = this.cellIterator.sheetIndex;
    }
    // Only sheets are tested here; a reference on no source or destination sheet is left alone
    // unless its own cell moved.
    int inSource = (book == this.srcBook) && (firstSheet >= this.srcFirstSheet) && (lastSheet <= this.srcLastSheet) ? 1 : 0;
    int inDest = (book == this.dstBook) && (firstSheet >= this.dstFirstSheet) && (lastSheet <= this.dstLastSheet) ? 1 : 0;
    int relativeMoves = this.relativeFixed ? 0 : 1;
    if ((inSource == 0) && (inDest == 0) && (!this.cellMoved)) {
      return;
    }
    // Whether the move stays on the same sheets, which the partial-overlap cases below require.
    int sameSheets = (this.srcBook == this.dstBook) && (this.srcFirstSheet == this.dstFirstSheet) && (this.srcLastSheet == this.dstLastSheet) ? 1 : 0;
    // Each corner is turned into an absolute position: relative parts go through adjustRow or
    // adjustCol; absolute parts always count as moving, relative ones only when relativeFixed is
    // false.
    int firstRow = ref.getFirstRow();
    int origFirstRow = firstRow;
    int firstRowMoves = 1;
    boolean firstRowRel = ref.isFirstRowRelative();
    if (firstRowRel)
    {
      firstRowMoves = relativeMoves;
      firstRow = adjustRow(firstRow);
    }
    int firstCol = ref.getFirstCol();
    int origFirstCol = firstCol;
    int firstColMoves = 1;
    boolean firstColRel = ref.isFirstColRelative();
    if (firstColRel)
    {
      firstColMoves = relativeMoves;
      firstCol = adjustCol(firstCol);
    }
    int lastRow = ref.getLastRow();
    int origLastRow = lastRow;
    int lastRowMoves = 1;
    boolean lastRowRel = ref.isLastRowRelative();
    if (lastRowRel)
    {
      lastRowMoves = relativeMoves;
      lastRow = adjustRow(lastRow);
    }
    // A range that became reversed after adjustment is put back in order, but only when both ends
    // are of the same kind and both move.
    if ((firstRow > lastRow) && (firstRowRel == lastRowRel) && (firstRowMoves != 0) && (lastRowMoves != 0))
    {
      int swap = firstRow;
      firstRow = lastRow;
      lastRow = swap;
    }
    int lastCol = ref.getLastCol();
    int origLastCol = lastCol;
    int lastColMoves = 1;
    boolean lastColRel = ref.isLastColRelative();
    if (lastColRel)
    {
      lastColMoves = relativeMoves;
      lastCol = adjustCol(lastCol);
    }
    if ((firstCol > lastCol) && (firstColRel == lastColRel) && (firstColMoves != 0) && (lastColMoves != 0))
    {
      int swap = firstCol;
      firstCol = lastCol;
      lastCol = swap;
    }
    // Whole-column and whole-row references are detected before moving so they can be restored to
    // the full span afterwards, whatever the shift did.
    int allCols = (firstCol == 0) && (lastCol == 32767) ? 1 : 0;
    int allRows = (firstRow == 0) && (lastRow == 1073741823) ? 1 : 0;
    // If the source spans every row, every row counts as inside; otherwise each end is tested, but
    // only when both ends move.
    int rowsInSource = (this.srcFirstRow == 0) && (this.srcLastRow == 1073741823) ? 1 : 0;
    int firstRowIn = rowsInSource;
    int lastRowIn = rowsInSource;
    if ((rowsInSource == 0) && ((firstRowMoves & lastRowMoves) != 0))
    {
      firstRowIn = (firstRow >= this.srcFirstRow) && (firstRow <= this.srcLastRow) ? 1 : 0;
      lastRowIn = (lastRow >= this.srcFirstRow) && (lastRow <= this.srcLastRow) ? 1 : 0;
      // Edge expansion. With expandAfter, a reference ending on the row just above the source
      // takes part as if its last row were inside: source rows from 10, rowShift 3, reference rows
      // 5..9 becomes 5..12. The condition spares, during the cell pass, a one-row reference on the
      // formula's own row when its sheet is in both blocks and the formula cell's column lies
      // within the source columns.
      if ((!this.noExpand) && (this.rowShift != 0) && (ref.isExpandable()))
      {
        if (this.expandAfter)
        {
          if ((lastRow == this.srcFirstRow - 1) && ((!this.inCellFormulas) || (inSource == 0) || (lastRow > firstRow) || (firstRow != this.baseRow) || (inDest == 0) || (this.baseCol < this.srcFirstCol) || (this.baseCol > this.srcLastCol))) {
            lastRowIn = 1;
          }
        }
        else if ((firstRow == this.srcFirstRow) && ((!this.inCellFormulas) || (inDest == 0) || (lastRow > firstRow) || (firstRow != this.baseRow - this.rowShift) || (inDest == 0) || (this.baseCol < this.srcFirstCol) || (this.baseCol > this.srcLastCol))) {
          // With expandBefore, a reference starting exactly on the source's first row keeps that
          // row while its last row moves: source rows from 10, rowShift 3, reference rows 10..20
          // becomes 10..23.
          firstRowIn = 0;
        }
      }
      // Both ends inside means the rows move as a block; one end inside may only stretch or shrink
      // the reference.
      rowsInSource = firstRowIn & lastRowIn;
    }
    int anyRowIn = firstRowIn | lastRowIn;
    // Columns get the same treatment as rows, with 32767 as the last column.
    int colsInSource = (this.srcFirstCol == 0) && (this.srcLastCol == 32767) ? 1 : 0;
    int firstColIn = colsInSource;
    int lastColIn = colsInSource;
    if ((colsInSource == 0) && ((firstColMoves & lastColMoves) != 0))
    {
      firstColIn = (firstCol >= this.srcFirstCol) && (firstCol <= this.srcLastCol) ? 1 : 0;
      lastColIn = (lastCol >= this.srcFirstCol) && (lastCol <= this.srcLastCol) ? 1 : 0;
      if ((!this.noExpand) && (this.colShift != 0) && (ref.isExpandable()))
      {
        if (this.expandAfter)
        {
          if ((lastCol == this.srcFirstCol - 1) && ((!this.inCellFormulas) || (inSource == 0) || (lastCol > firstCol) || (firstCol != this.baseCol) || (inDest == 0) || (this.baseRow < this.srcFirstRow) || (this.baseRow > this.srcLastRow))) {
            lastColIn = 1;
          }
        }
        else if ((firstCol == this.srcFirstCol) && ((!this.inCellFormulas) || (inDest == 0) || (lastCol > firstCol) || (firstCol != this.baseCol - this.colShift) || (inDest == 0) || (this.baseRow < this.srcFirstRow) || (this.baseRow > this.srcLastRow))) {
          firstColIn = 0;
        }
      }
      colsInSource = firstColIn & lastColIn;
    }
    int anyColIn = firstColIn | lastColIn;
    this.refDeleted = false;
    int savedFirstRow = firstRow;
    int savedFirstCol = firstCol;
    int savedLastRow = lastRow;
    int savedLastCol = lastCol;
    // Three outcomes on source sheets: wholly inside moves every moving corner, and a corner
    // pushed below 0 or past row 1073741823 or column 32767 marks the reference deleted; partly
    // inside on one axis, with no shift on the other, moves only the end that is inside and never
    // past the other end; anything else stays.
    moveRefs:
    {
      if (inSource != 0)
      {
        if ((rowsInSource != 0) && (colsInSource != 0))
        {
          // Between different sheets, only a single-sheet reference moving to a single destination
          // sheet is retargeted; a multi-sheet one is left unchanged.
          if ((sameSheets == 0) && (oldRange != null))
          {
            if ((firstSheet != lastSheet) || (this.dstFirstSheet != this.dstLastSheet)) {
              break moveRefs;
            }
            newRange = getBookRange(this.dstBook, this.dstFirstSheet, this.dstFirstSheet, this.cellIterator.book);
          }
          if (((firstRowMoves != 0) && (((firstRow += this.rowShift) < 0) || (firstRow > 1073741823))) || ((lastRowMoves != 0) && (((lastRow += this.rowShift) < 0) || (lastRow > 1073741823)))
              || ((firstColMoves != 0) && (((firstCol += this.colShift) < 0) || (firstCol > 32767))) || ((lastColMoves != 0) && (((lastCol += this.colShift) < 0) || (lastCol > 32767)))) {
            this.refDeleted = true;
          }
        }
        else if ((rowsInSource != 0) && (anyColIn != 0) && (this.rowShift == 0) && (allCols == 0) && (sameSheets != 0))
        {
          // Example: source columns from 8, colShift -3, reference columns 2..10: only the last
          // column is inside, so the reference becomes 2..7. A move that would cross the other end
          // is skipped.
          if (firstColIn != 0)
          {
            if ((firstColMoves != 0) && (firstCol + this.colShift <= lastCol)) {
              firstCol += this.colShift;
            }
          }
          else if ((lastColMoves != 0) && (lastCol + this.colShift >= firstCol)) {
            lastCol += this.colShift;
          }
        }
        else if ((colsInSource != 0) && (anyRowIn != 0) && (this.colShift == 0) && (allRows == 0) && (sameSheets != 0))
        {
          if (firstRowIn != 0)
          {
            if ((firstRowMoves != 0) && (firstRow + this.rowShift <= lastRow)) {
              firstRow += this.rowShift;
            }
          }
          else if ((lastRowMoves != 0) && (lastRow + this.rowShift >= firstRow)) {
            lastRow += this.rowShift;
          }
        }
      }
    }
    // A reference the move left untouched but lying on destination sheets is checked against the
    // destination, provided each axis either moves fully or the destination spans that axis; lying
    // wholly inside means it would be overwritten, so it is marked deleted.
    if ((inDest != 0) && (firstRow == savedFirstRow) && (lastRow == savedLastRow) && (firstCol == savedFirstCol) && (lastCol == savedLastCol) && (((firstRowMoves & lastRowMoves) != 0) || ((this.dstFirstRow == 0) && (this.dstLastRow == 1073741823)))
        && (((firstColMoves & lastColMoves) != 0) || ((this.dstFirstCol == 0) && (this.dstLastCol == 32767))))
    {
      if ((firstRow >= this.dstFirstRow) && (lastRow <= this.dstLastRow))
      {
        if ((firstCol >= this.dstFirstCol) && (lastCol <= this.dstLastCol)) {
          this.refDeleted = true;
        } else if (this.clipOverlaps) {
          // With clipOverlaps, a reference within the destination rows that overlaps its columns
          // on one side is cut back: destination columns 5..7 turn reference columns 2..6 into
          // 2..4 and 6..10 into 8..10.
          if (firstCol < this.dstFirstCol)
          {
            if ((lastCol >= this.dstFirstCol) && (lastCol <= this.dstLastCol)) {
              lastCol = this.dstFirstCol - 1;
            }
          }
          else if ((lastCol > this.dstLastCol) && (firstCol <= this.dstLastCol)) {
            firstCol = this.dstLastCol + 1;
          }
        }
      }
      else if ((firstCol >= this.dstFirstCol) && (lastCol <= this.dstLastCol) && (this.clipOverlaps)) {
        if (firstRow < this.dstFirstRow)
        {
          if ((lastRow >= this.dstFirstRow) && (lastRow <= this.dstLastRow)) {
            lastRow = this.dstFirstRow - 1;
          }
        }
        else if ((lastRow > this.dstLastRow) && (firstRow <= this.dstLastRow)) {
          firstRow = this.dstLastRow + 1;
        }
      }
    }
    // A deleted reference turns the current formula token into the error constant, copying the
    // formula first if needed; when currentToken is null, as for anchors and conditional-format
    // areas, only refDeleted reports it.
    if ((this.refDeleted) && (this.currentToken != null))
    {
      copyCurrentFormula(true);
      return;
    }
    if (allCols != 0)
    {
      firstCol = 0;
      lastCol = 32767;
    }
    if (allRows != 0)
    {
      firstRow = 0;
      lastRow = 1073741823;
    }
    // Relative parts go back to offsets from the owning cell; the masks wrap negatives into the
    // field width, e.g. row 7 in a formula at row 10 gives -3, stored as 0x3FFFFFFD.
    if (firstRowRel) {
      firstRow -= this.baseRow;
    }
    if (firstColRel) {
      firstCol -= this.baseCol;
    }
    if (lastRowRel) {
      lastRow -= this.baseRow;
    }
    if (lastColRel) {
      lastCol -= this.baseCol;
    }
    int newFirstRow;
    int newFirstCol;
    int newLastRow;
    int newLastCol;
    // Writes only when a stored field or the sheet range really changes, so an unchanged formula
    // keeps its identity and fixupFormula can return the original.
    if (((((newFirstRow = firstRow & 0x3FFFFFFF) == origFirstRow ? 0 : 1) | ((newFirstCol = firstCol & 0x7FFF) == origFirstCol ? 0 : 1)
        | ((newLastRow = lastRow & 0x3FFFFFFF) == origLastRow ? 0 : 1) | ((newLastCol = lastCol & 0x7FFF) == origLastCol ? 0 : 1)) != 0) || (newRange != oldRange))
    {
      // The copy's matching token becomes the one written.
      if (this.copyOnWrite)
      {
        copyCurrentFormula(false);
        ref = this.currentToken;
      }
      ref.setFirstRow(newFirstRow);
      ref.setFirstCol(newFirstCol);
      ref.setLastRow(newLastRow);
      ref.setLastCol(newLastCol);
      if (newRange != oldRange) {
        ref.setRange(newRange);
      }
    }
  }
  
  /**
   * Records the move, then fixes every cell formula and, for each open book, the defined names,
   * book formulas, conditional formats and drawing objects; a listener, when given, hears of most
   * changes before they happen. Flag bits: 0x1 clip overlaps, 0x2 leave object anchors alone, 0x4
   * skip a leading code-1 token, 0x8 leave conditional-format areas alone, 0x10 and 0x20 expand
   * before or after.
   */
  public void fixup(BookImpl srcBook, int srcFirstSheet, int srcFirstRow, int srcFirstCol, int srcLastSheet, int srcLastRow, int srcLastCol, BookImpl dstBook, int dstFirstSheet, int dstFirstRow, int dstFirstCol, int dstLastSheet, int dstLastRow, int dstLastCol, int flags, FixupListener listener)
  {
    this.srcBook = srcBook;
    this.srcFirstSheet = srcFirstSheet;
    this.srcFirstRow = srcFirstRow;
    this.srcFirstCol = srcFirstCol;
    this.srcLastSheet = srcLastSheet;
    this.srcLastRow = srcLastRow;
    this.srcLastCol = srcLastCol;
    this.dstBook = dstBook;
    this.dstFirstSheet = dstFirstSheet;
    this.dstFirstRow = dstFirstRow;
    this.dstFirstCol = dstFirstCol;
    this.dstLastSheet = dstLastSheet;
    this.dstLastRow = dstLastRow;
    this.dstLastCol = dstLastCol;
    this.clipOverlaps = ((flags & 0x1) != 0);
    this.skipLeadingToken = ((flags & 0x4) != 0);
    this.expandBefore = ((flags & 0x10) != 0);
    this.expandAfter = ((flags & 0x20) != 0);
    this.noExpand = (!(this.expandBefore | this.expandAfter));
    this.rowShift = (dstFirstRow - srcFirstRow);
    this.colShift = (dstFirstCol - srcFirstCol);
    // Cell pass: relative parts follow the move and baseRow and baseCol track each visited cell.
    FormulaCellIterator cells = getCellIterator();
    this.relativeFixed = false;
    this.inCellFormulas = true;
    if (cells.first())
    {
      do
      {
        CellNode cell = (CellNode)cells.cell;
        int row = this.baseRow = cells.row;
        int col = this.baseCol = cells.col;
        cell.row = row;
        cell.col = ((short)col);
        FormulaRef formula = cell.formula;
        int shared = (formula.flags & 0x8) == 0 ? 0 : 1;
        if (shared != 0)
        {
          // a shared formula is handled only at the first cell that holds it
          int cellRow = cells.row;
          int cellCol = cells.col;
          // A shared formula's cell is skipped when the cell above or to its left holds the very
          // same formula object, so the block is fixed once.
          if (cellRow > 0)
          {
            SheetCell neighbour = cells.cells.getCell(cellRow - 1, cellCol);
            if ((neighbour != null) && (neighbour.getFormula() == formula)) {
              continue;
            }
          }
          if (cellCol > 0)
          {
            SheetCell neighbour = cells.cells.getCell(cellRow, cellCol - 1);
            if ((neighbour != null) && (neighbour.getFormula() == formula)) {
              continue;
            }
          }
        }
        // Whether this cell is itself in the destination, i.e. already moved, which changes how
        // adjustRow and adjustCol read its offsets.
        this.cellMoved = ((cells.book == this.dstBook) && (cells.sheetIndex >= this.dstFirstSheet) && (cells.sheetIndex <= this.dstLastSheet) && (inDestination(this.baseRow, this.baseCol)));
        FormulaRef fixed = fixupFormula(((SheetCell)cell).sheet, formula);
        if (fixed != formula)
        {
          // A change marks the group pending, bumping version only on the first change; the
          // version, cast to char, is stamped into each changed cell's level.
          BookGroup related = cells.book.relatedBooks;
          if (!related.recalcPending)
          {
            related.recalcPending = true;
            related.version += 1;
          }
          int stamp = related.version;
          if (shared != 0)
          {
            // The fixed formula's ArrayHeaderToken gives the block's rows and columns; every cell
            // in it receives the fixed formula and the stamp, with the listener told for each.
            ArrayHeaderToken header = (ArrayHeaderToken)fixed.firstToken;
            for (int r = header.firstRow; r <= header.lastRow; r++) {
              for (int c = header.firstCol; c <= header.lastCol; c++)
              {
                CellNode member = (CellNode)cells.cells.getCell(r, c);
                if (listener != null) {
                  listener.formulaChanging(member, fixed);
                }
                member.formula = fixed;
                ((SheetCell)member).level = ((char)stamp);
              }
            }
            continue;
          }
          if (listener != null) {
            listener.formulaChanging(cell, fixed);
          }
          cell.formula = fixed;
          ((SheetCell)cell).level = ((char)stamp);
        }
      } while (cells.next());
    }
    // From here on formulas belong to no cell: the base is zero and no cell counts as moved.
    this.baseCol = 0;
    this.baseRow = 0;
    this.cellMoved = false;
    this.inCellFormulas = false;
    Cache books = this.cache;
    for (int bookIndex = 0; bookIndex < books.count; bookIndex++)
    {
      BookImpl book = books.getBook(bookIndex);
      if (!book.closed)
      {
        // Defined names and book formulas keep relative parts fixed.
        this.relativeFixed = true;
        int savedSheet = this.cellIterator.sheetIndex;
        int nameIndex = book.getDefinedNameCount();
        while (nameIndex-- > 0)
        {
          NamedRange name = book.getDefinedName(nameIndex);
          FormulaRef formula = (FormulaRef)name.formula;
          if (formula != null)
          {
            // A sheet-level name is fixed as seen from its own sheet, any other from the sheet the
            // iterator held; the saved sheet is restored afterwards.
            this.cellIterator.sheetIndex = (name.sheet != null ? name.sheet.getSheetNumber() : savedSheet);
            FormulaRef fixed = fixupFormula(null, formula);
            if (fixed != formula)
            {
              if (listener != null) {
                listener.formulaChanging(name, fixed);
              }
              name.formula = fixed;
            }
          }
        }
        this.cellIterator.sheetIndex = savedSheet;
        int bookFormulaIndex = book.getBookFormulaCount();
        while (bookFormulaIndex-- > 0)
        {
          BookFormula bookFormula = book.getBookFormula(bookFormulaIndex);
          FormulaRef formula = (FormulaRef)bookFormula.formula;
          if (formula != null)
          {
            FormulaRef fixed = fixupFormula(null, formula);
            if (fixed != formula)
            {
              if (listener != null) {
                listener.formulaChanging(bookFormula, fixed);
              }
              bookFormula.formula = fixed;
            }
          }
        }
        // No token is current while areas are fixed, so a deleted area is reported only through
        // refDeleted.
        this.currentToken = null;
        int sheetIndex = book.getSheetCount();
        while (sheetIndex-- > 0)
        {
          SheetImpl sheet = book.sheets[sheetIndex];
          int groupIndex = sheet.getConditionalFormatGroupCount();
          while (groupIndex-- > 0)
          {
            ConditionalFormatGroup formatGroup = sheet.getConditionalFormatGroup(groupIndex);
            int formatIndex = formatGroup.getFormatCount();
            while (formatIndex-- > 0)
            {
              ConditionalFormat format = formatGroup.getFormat(formatIndex);
              FormulaRef formula1 = (FormulaRef)format.m_formula1;
              if (formula1 != null)
              {
                FormulaRef fixed = fixupFormula(sheet, formula1);
                if (fixed != formula1) {
                  format.m_formula1 = fixed;
                }
              }
              FormulaRef formula2 = (FormulaRef)format.m_formula2;
              if (formula2 != null)
              {
                FormulaRef fixed = fixupFormula(sheet, formula2);
                if (fixed != formula2) {
                  format.m_formula2 = fixed;
                }
              }
            }
            // Unless flag bit 0x8 is set, each range is moved as an area. Insets2 keeps bottom and
            // right exclusive, so 1 is subtracted going in and added coming back. A changed range
            // is removed and, unless deleted, re-added at its new place; the list is reattached to
            // its owner only when something changed.
            if ((flags & 0x8) == 0)
            {
              int changed = 0;
              InsetsList areas = formatGroup.ranges;
              for (int i = 0; i < areas.size(); i++)
              {
                Insets2 area = areas.get(i);
                this.cellIterator.book = book;
                this.cellIterator.sheetIndex = sheetIndex;
                this.copyOnWrite = false;
                this.scratchArea.firstRow = area.top;
                this.scratchArea.firstCol = ((short)area.left);
                this.scratchArea.lastRow = (area.bottom - 1);
                this.scratchArea.lastCol = ((short)(area.right - 1));
                fixupRef(this.scratchArea);
                if ((this.refDeleted) || (area.top != this.scratchArea.firstRow) || (area.left != this.scratchArea.firstCol) || (area.bottom - 1 != this.scratchArea.lastRow) || (area.right - 1 != this.scratchArea.lastCol))
                {
                  areas.remove(area);
                  if (!this.refDeleted) {
                    areas.add(this.scratchArea.firstCol, this.scratchArea.firstRow, this.scratchArea.lastCol + 1, this.scratchArea.lastRow + 1);
                  }
                  changed = 1;
                }
              }
              if (changed != 0) {
                areas.attach(formatGroup.owner);
              }
            }
          }
          // Objects: relative parts follow the move again.
          GRObjectIterator objects = sheet.getObjectIterator();
          this.relativeFixed = false;
          if (objects.first())
          {
            do
            {
              GRObject object = objects.current;
              int notified = 0;
              // Unless flag bit 0x2 is set, each object's anchor is moved.
              if ((flags & 0x2) == 0)
              {
                this.cellIterator.book = book;
                this.cellIterator.sheetIndex = sheetIndex;
                this.copyOnWrite = false;
                AnchorPosition pos = object.m_pos;
                // With clipOverlaps, only objects on the source book's first source sheet are
                // touched. On a shifted axis the clip block runs from the destination start to the
                // source start minus one, since dstFirstRow - rowShift equals srcFirstRow; on an
                // unshifted axis it covers the whole destination. Destination row 5 and source row
                // 8 give clip rows 5..7.
                if (this.clipOverlaps)
                {
                  if ((book == srcBook) && (sheetIndex == srcFirstSheet))
                  {
                    int clipFirstRow = dstFirstRow;
                    int clipLastRow = this.rowShift == 0 ? dstLastRow : dstFirstRow - this.rowShift - 1;
                    int clipFirstCol = dstFirstCol;
                    int clipLastCol = this.colShift == 0 ? dstLastCol : dstFirstCol - this.colShift - 1;
                    int rowsInside = (((RefRange)pos).firstRow >= clipFirstRow) && (((RefRange)pos).lastRow <= clipLastRow) ? 1 : 0;
                    int colsInside = (((RefRange)pos).firstCol >= clipFirstCol) && (((RefRange)pos).lastCol <= clipLastCol) ? 1 : 0;
                    int rowsOverlap = (((RefRange)pos).firstRow <= clipLastRow) && (((RefRange)pos).lastRow >= clipFirstRow) ? 1 : 0;
                    int colsOverlap = (((RefRange)pos).firstCol <= clipLastCol) && (((RefRange)pos).lastCol >= clipFirstCol) ? 1 : 0;
                    // Acts only on an object lying within the clip on one axis and overlapping it
                    // on the other, shifted axis; lying within on both axes deletes it.
                    if (((rowsInside != 0) && (colsOverlap != 0) && (this.colShift != 0)) || ((colsInside != 0) && (rowsOverlap != 0) && (this.rowShift != 0)))
                    {
                      if (listener != null)
                      {
                        listener.objectChanging(object);
                        notified = 1;
                      }
                      if (rowsInside != 0)
                      {
                        if (colsInside != 0) {
                          object.m_bDeleted = true;
                        } else {
                          int colsShifted = (this.colShift != 0) && (colsOverlap != 0) ? 1 : 0;
                          // Starting inside the clip, the object is pulled back to the clip's
                          // first column with zero offset, keeping the part past the clip: clip
                          // columns 5..7 turn object columns 6..10 into 5..7. Ending inside, it is
                          // cut to end before the clip with offset 1023; spanning the clip, its
                          // last column takes the shift.
                          if (clipFirstCol <= ((RefRange)pos).firstCol)
                          {
                            pos.firstColOffset = 0;
                            ((RefRange)pos).firstCol = clipFirstCol;
                            ((RefRange)pos).lastCol = (clipFirstCol + (((RefRange)pos).lastCol - clipLastCol) - 1);
                          }
                          else if (clipLastCol >= ((RefRange)pos).lastCol)
                          {
                            pos.lastColOffset = 1023;
                            ((RefRange)pos).lastCol = (clipFirstCol - 1);
                          }
                          else
                          {
                            ((RefRange)pos).lastCol += this.colShift;
                          }
                        }
                      }
                      else if (clipFirstRow <= ((RefRange)pos).firstRow)
                      {
                        // The same rules for rows, with last-row offset 255 when the object is
                        // cut.
                        pos.firstRowOffset = 0;
                        ((RefRange)pos).firstRow = clipFirstRow;
                        ((RefRange)pos).lastRow = (clipFirstRow + (((RefRange)pos).lastRow - clipLastRow) - 1);
                      }
                      else if (clipLastRow >= ((RefRange)pos).lastRow)
                      {
                        pos.lastRowOffset = 255;
                        ((RefRange)pos).lastRow = (clipFirstRow - 1);
                      }
                      else
                      {
                        ((RefRange)pos).lastRow += this.rowShift;
                      }
                    }
                  }
                }
                else
                {
                  // Without clipping, the anchor is moved like a reference through scratchArea; a
                  // deleted anchor deletes the object, otherwise changed corners are copied back.
                  this.scratchArea.firstRow = ((RefRange)pos).firstRow;
                  this.scratchArea.firstCol = ((short)((RefRange)pos).firstCol);
                  this.scratchArea.lastRow = ((RefRange)pos).lastRow;
                  this.scratchArea.lastCol = ((short)((RefRange)pos).lastCol);
                  fixupRef(this.scratchArea);
                  if ((this.refDeleted) || (((RefRange)pos).firstRow != this.scratchArea.firstRow) || (((RefRange)pos).firstCol != this.scratchArea.firstCol) || (((RefRange)pos).lastRow != this.scratchArea.lastRow) || (((RefRange)pos).lastCol != this.scratchArea.lastCol))
                  {
                    if (listener != null)
                    {
                      listener.objectChanging(object);
                      notified = 1;
                    }
                    if (this.refDeleted) {
                      object.m_bDeleted = true;
                    } else {
                      ((RefRange)pos).firstRow = this.scratchArea.firstRow;
                      ((RefRange)pos).firstCol = this.scratchArea.firstCol;
                      ((RefRange)pos).lastRow = this.scratchArea.lastRow;
                      ((RefRange)pos).lastCol = this.scratchArea.lastCol;
                    }
                  }
                }
              }
              // The object's own formulas are fixed last; formulaChanging is sent only when
              // objectChanging was not already sent for this object.
              int objectFormulaIndex = object.getFormulaCount();
              while (objectFormulaIndex-- > 0)
              {
                FormulaRef formula = (FormulaRef)object.getFormula(objectFormulaIndex);
                FormulaRef fixed = fixupFormula(sheet, formula);
                if (fixed != formula)
                {
                  FormulaContainer container = object.getFormulaContainer(objectFormulaIndex);
                  if ((listener != null) && (notified == 0)) {
                    listener.formulaChanging(container, fixed);
                  }
                  container.setFormula(fixed);
                }
              }
            } while (objects.next());
          }
        }
      }
    }
    this.currentFormula = null;
  }
  
  /**
   * Returns the formula itself when nothing changed, otherwise the interned changed copy.
   */
  FormulaRef fixupFormula(SheetImpl sheet, FormulaRef formula)
  {
    this.currentFormula = formula;
    this.copyOnWrite = true;
    this.currentToken = formula.firstToken;
    if (this.targetName == null)
    {
      if ((this.currentToken.code == 1) && (this.skipLeadingToken)) {
        this.currentToken = this.currentToken.next;
      }
      // Each token's fixupRefs is handed this engine; since currentToken may be switched to the
      // copy's token during that call, advancing through currentToken.next continues in whichever
      // formula is current.
      do
      {
        this.currentToken.fixupRefs(this);
      } while ((this.currentToken = this.currentToken.next) != null);
    }
    else
    {
      // Codes 64..95 and 96..127 are folded down by 32 and 64 so each class variant compares as
      // its base code: 67 and 99 both become 35, the code of a named reference here.
      do
      {
        short code = (short)this.currentToken.code;
        if (code >= 64) {
          if (code <= 95) {
            code -= 32;
          } else if (code <= 127) {
            code -= 64;
          }
        }
        if (code == 35)
        {
          NamedRange name = ((NamedRef)this.currentToken).name;
          NamedRange fixedName = fixupName(sheet, name);
          if (fixedName != name) {
            ((NamedRef)this.currentToken).name = fixedName;
          }
        }
      } while ((this.currentToken = this.currentToken.next) != null);
    }
    if (formula == this.currentFormula) {
      return formula;
    }
    return intern(this.currentFormula);
  }
  
  /**
   * Only references to the target name are re-resolved for the sheet; a different result copies
   * the formula first, so the caller's write lands in the copy's token.
   */
  private NamedRange fixupName(SheetImpl sheet, NamedRange name)
  {
    if (name == this.targetName)
    {
      name = name.resolve(sheet);
      if ((name != this.targetName) && (this.copyOnWrite)) {
        copyCurrentFormula(false);
      }
    }
    return name;
  }
  
  /**
   * Runs fixup with an empty move and no flags or listener, which only re-resolves references to
   * the given name; targetName is cleared even if fixup throws.
   */
  public void fixupRefsTo(NamedRange name)
  {
    this.targetName = name;
    try
    {
      BookImpl book = name.getWorkbook();
      fixup(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0, null);
    }
    finally
    {
      this.targetName = null;
    }
  }
  
  /**
   * Turns a stored column offset into an absolute column. A cell already in the destination
   * measured its offsets from its old place: a formula moved from column 4 to 7 (colShift 3) with
   * offset -2 gives 7 - 3 - 2 = 2. The mask wraps the sum into 0..32767.
   */
  int adjustCol(int col)
  {
    if (!this.cellMoved) {
      col += this.baseCol;
    } else {
      col += this.baseCol - this.colShift;
    }
    return col & 0x7FFF;
  }
  
  /**
   * Row counterpart of adjustCol, wrapped into 0..1073741823.
   */
  int adjustRow(int row)
  {
    if (!this.cellMoved) {
      row += this.baseRow;
    } else {
      row += this.baseRow - this.rowShift;
    }
    return row & 0x3FFFFFFF;
  }
  
  /**
   * Only deletions (negative shift) change ranges here. A range overlapping the deleted sheets is
   * cut to the part before or after them, or set to -1..-1 when wholly inside; ends after them
   * move by shift. Sheet links are rebuilt afterwards.
   */
  public void fixupSheets(BookImpl book, int firstSheet, int lastSheet, int shift, FixupListener listener)
  {
    int index = this.ranges.count;
    while (index-- > 0)
    {
      LockableBase list = this.ranges;
      CellRangeRef range = (CellRangeRef)((index >= list.count) ? null : list.items[index]);
      // Example deleting sheets 3..4 with shift -2: span 0..3 is cut to 0..2; span 4..6 becomes
      // 5..6 and then shifts to 3..4; span 2..6 reaches past both sides, is not cut, and only its
      // end shifts to 4.
      if ((range.sheetRef.book == book) && (shift < 0))
      {
        int first = range.startRow;
        int last = range.endRow;
        if ((last >= firstSheet) && (first <= lastSheet) && ((first >= firstSheet) || (last <= lastSheet)))
        {
          // The listener hears of both the scope and the range before they change.
          if (listener != null)
          {
            listener.objectChanging(range.sheetRef);
            listener.objectChanging(range);
          }
          if (first < firstSheet)
          {
            last = firstSheet - 1;
          }
          else if (last > lastSheet)
          {
            first = lastSheet + 1;
          }
          else
          {
            last = -1;
            first = -1;
          }
          range.startRow = ((short)first);
          range.endRow = ((short)last);
        }
        if (range.endRow > lastSheet)
        {
          if (range.startRow > lastSheet) {
            range.startRow += shift;
          }
          range.endRow += shift;
        }
      }
    }
    invalidateSupBooks();
  }
  
  public void gc()
  {
    try
    {
      checkSupBooks();
      collectGarbage(false, false);
    }
    catch (Throwable e) {}
  }
  
  /**
   * Mark and sweep over the pool, scopes and ranges. Transient parse, evaluation and fixup state
   * and all free lists are dropped first. Returns true when any of the three changed size.
   */
  public boolean collectGarbage(boolean interruptible, boolean noBooks)
    throws InterruptedException
  {
    this.cellIterator = null;
    this.activeEvaluator = null;
    this.currentCell = null;
    this.previousCell = null;
    this.dstBook = null;
    this.srcBook = null;
    this.currentToken = null;
    this.currentFormula = null;
    this.lastToken = null;
    this.firstToken = null;
    this.tokenStack = null;
    this.pendingBranches = null;
    this.parserPool = null;
    this.evaluatorPool = null;
    this.unparserPool = null;
    this.unparseBuffers = null;
    boolean changed = false;
    int poolSize = this.formulaPool.size();
    int scopeCount = this.scopes.count;
    int rangeCount = this.ranges.count;
    this.formulaPool.clearMarks();
    this.scopes.clearMarks();
    this.ranges.clearMarks();
    for (int i = 0; i < this.cache.count; i++)
    {
      // Between books, and once more after marking, an interruption of the group can abort the
      // pass with InterruptedException.
      if (interruptible) {
        this.group.checkInterrupted();
      }
      this.cache.getBook(i).markReferences(null, true, true, interruptible);
    }
    if (interruptible) {
      this.group.checkInterrupted();
    }
    // Ranges are swept before scopes: each surviving range then marks its scope used, so a scope
    // reached only through a range survives the scope sweep.
    this.ranges.removeUnmarked(0);
    int index = this.ranges.count;
    while (index-- > 0)
    {
      LockableBase list = this.ranges;
      ((CellRangeRef)((index >= list.count) ? null : list.items[index])).sheetRef.markUsed();
    }
    // Surviving scopes also drop unmarked books from their book lists.
    this.scopes.removeUnmarked(0);
    index = this.scopes.count;
    while (index-- > 0)
    {
      LockableBase list = this.scopes;
      ((NameScope)((index >= list.count) ? null : list.items[index])).bookList.removeUnmarked(0);
    }
    this.formulaPool.sweep();
    if ((poolSize != this.formulaPool.size()) || (scopeCount != this.scopes.count) || (rangeCount != this.ranges.count)) {
      changed = true;
    }
    this.group.clearPools();
    this.gcScheduled = false;
    return changed;
  }
  
  /**
   * Pops a pooled evaluator or makes one, and binds it to the group; releaseEvaluator resets it
   * and pushes it back.
   */
  FormulaEvaluator allocEvaluator(RecalcBook books)
  {
    FormulaEvaluator evaluator = this.evaluatorPool;
    if (evaluator != null)
    {
      this.evaluatorPool = evaluator.linkedEvaluator;
      evaluator.linkedEvaluator = null;
    }
    else
    {
      evaluator = new FormulaEvaluator(this);
    }
    evaluator.recalcBook = books;
    return evaluator;
  }
  
  /**
   * Returns the pool's existing equal formula, or the argument.
   */
  FormulaRef intern(FormulaRef formula)
  {
    return this.formulaPool.intern(formula);
  }
  
  public SheetCell getFormulaCell(SheetImpl sheet, CellAttributes attributes, int row, int col, Formula formula)
  {
    CellNode cell = new CellNode(sheet, attributes, row, col);
    cell.formula = ((FormulaRef)formula);
    return cell;
  }
  
  /**
   * Created lazily over the cache; collectGarbage drops it, so the next call builds a fresh one.
   */
  FormulaCellIterator getCellIterator()
  {
    if (this.cellIterator == null) {
      this.cellIterator = new FormulaCellIterator(this.cache);
    }
    return this.cellIterator;
  }
  
  /**
   * Pops a pooled parser or makes one, then sets its book, sheet and cell context; releaseParser
   * returns it.
   */
  FormulaParser allocParser(BookImpl book, SheetImpl sheet, int row, int col, boolean allowCreate)
  {
    FormulaParser parser = this.parserPool;
    if (parser != null)
    {
      this.parserPool = parser.nextFree;
      parser.nextFree = null;
    }
    else
    {
      parser = new FormulaParser(this);
    }
    parser.setContext(book, sheet, null, row, col);
    parser.allowCreate = allowCreate;
    return parser;
  }
  
  public FormulaReader getReader(BookImpl book, short type)
  {
    return new FormulaGroup(this, book, type);
  }
  
  public BookGroup getRelatedBooks(BookImpl book)
  {
    return new RecalcBook(book);
  }
  
  /**
   * The buffer set is made once and handed to every builder created later; pooled builders are
   * reused through next.
   */
  FormulaTextBuilder allocUnparser(BookImpl book, SheetImpl sheet, FormulaRef formula, int row, int col)
  {
    if (this.unparseBuffers == null)
    {
      TextBuffer[] buffers = new TextBuffer[51];
      for (int i = 0; i < 51; i++) {
        buffers[i] = new TextBuffer();
      }
      this.unparseBuffers = buffers;
    }
    FormulaTextBuilder builder = this.unparserPool;
    if (builder != null)
    {
      this.unparserPool = builder.next;
      builder.next = null;
    }
    else
    {
      builder = new FormulaTextBuilder(this, this.unparseBuffers);
    }
    builder.setContext(book, sheet, formula, row, col);
    return builder;
  }
  
  public CalcValue getValue()
  {
    return new Operand(null, this.group);
  }
  
  public FormulaWriter getWriter(BookImpl book, short type)
  {
    return new FormulaGroup(this, book, type);
  }
  
  /**
   * Must run before any other call: it links the cache and group and creates the registries, the
   * pool and one reusable accumulator per aggregate kind.
   */
  public void init(Cache cache, Group group)
  {
    this.cache = cache;
    this.group = group;
    this.sumAccumulator = new SumAccumulator();
    this.andAccumulator = new BooleanAggregate(true);
    this.orAccumulator = new BooleanAggregate(false);
    this.countAllAccumulator = new CountAccumulator();
    this.countAccumulator = new CountAggregate();
    this.averageAccumulator = new AverageAccumulator();
    this.geometricMeanAccumulator = new GeometricMeanAccumulator();
    this.maxAccumulator = new MaxAccumulator();
    this.minAccumulator = new MinAccumulator();
    this.geometricSumAccumulator = new GeometricSumAccumulator();
    this.productAccumulator = new ProductAccumulator();
    this.sampleVarianceAccumulator = new VarianceAccumulator(true, false);
    this.populationVarianceAccumulator = new VarianceAccumulator(false, false);
    this.sampleVarianceAAccumulator = new VarianceAccumulator(true, true);
    this.populationVarianceAAccumulator = new VarianceAccumulator(false, true);
    this.sumSquaresAccumulator = new SumSquaresAccumulator();
    this.rateParams = new DecayAccumulator();
    this.scopes = new ObjVector();
    this.ranges = new ObjVector();
    this.formulaPool = new FormulaPool();
  }
  
  /**
   * Also resets the group's recalcState to 0 before marking it pending, which invalidateRecalc
   * alone does not.
   */
  public void invalidateOrder(BookImpl book)
  {
    ((RecalcBook)book.relatedBooks).recalcState = 0;
    invalidateRecalc(book);
  }
  
  /**
   * version is bumped only when the group turns pending, so repeated calls before a recalc count
   * once.
   */
  public void invalidateRecalc(BookImpl book)
  {
    BookGroup related = book.relatedBooks;
    if (!related.recalcPending)
    {
      related.recalcPending = true;
      related.version += 1;
    }
    scheduleInvoke();
  }
  
  public void invalidateSupBooks()
  {
    this.supBooksInvalid = true;
    scheduleInvoke();
  }
  
  /**
   * Queues run on the group's pool at most once; with no pool nothing is queued, the flag stays
   * clear and false is returned.
   */
  private boolean scheduleInvoke()
  {
    if (!this.invokePending)
    {
      ThreadPool pool = this.group.getThreadPool();
      if (pool != null)
      {
        this.invokePending = true;
        pool.invokeLater(this);
      }
    }
    return this.invokePending;
  }
  
  /**
   * Linear search by scope and sheet span; a hit gets its current position stored, a miss is
   * created, given the next position and appended.
   */
  CellRangeRef getRange(NameScope scope, int firstSheet, int lastSheet)
  {
    for (int i = 0; i < this.ranges.count; i++)
    {
      LockableBase list = this.ranges;
      CellRangeRef range = (CellRangeRef)((i >= list.count) ? null : list.items[i]);
      if ((range.sheetRef == scope) && (range.startRow == firstSheet) && (range.endRow == lastSheet))
      {
        range.setIndex(i);
        return range;
      }
    }
    CellRangeRef range = new CellRangeRef(scope, firstSheet, lastSheet);
    range.setIndex(this.ranges.count);
    this.ranges.add((Obj)range);
    return range;
  }
  
  CellRangeRef getBookRange(BookImpl book, int firstSheet, int lastSheet, BookImpl referencingBook)
  {
    return getRange(getScope(book, false, null, referencingBook), firstSheet, lastSheet);
  }
  
  /**
   * A match whose book list gains the referencing book invalidates the sheet links; a new scope is
   * named after the book or, with no book, after the given name, and always invalidates them.
   */
  NameScope getScope(BookImpl book, boolean addIn, String name, BookImpl referencingBook)
  {
    for (int i = 0; i < this.scopes.count; i++)
    {
      LockableBase list = this.scopes;
      NameScope scope = (NameScope)((i >= list.count) ? null : list.items[i]);
      if (scope.matches(book, addIn, name))
      {
        scope.setIndex(i);
        if (scope.addBook(referencingBook)) {
          this.supBooksInvalid = true;
        }
        return scope;
      }
    }
    NameScope scope = new NameScope(this);
    scope.book = book;
    scope.addIn = addIn;
    scope.setName(book != null ? book.getName() : name);
    scope.setIndex(this.scopes.count);
    scope.addBook(referencingBook);
    this.scopes.add((Obj)scope);
    this.supBooksInvalid = true;
    return scope;
  }
  
  /**
   * Builds a one-token formula holding the number and interns it, so equal numbers share one
   * formula.
   */
  public Formula numberToFormula(double number)
    throws F1Exception
  {
    NumberValue value = new NumberValue();
    value.type = 1;
    value.value = number;
    beginFormula(false);
    addNumber(value, 0);
    return finishFormula();
  }
  
  /**
   * The cursor comes from the group and goes back to it even when parsing throws.
   */
  public Formula parse(TextBuffer text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo info)
    throws F1Exception
  {
    TokenCursor cursor = this.group.allocateFrom(text);
    try
    {
      return parse(cursor, book, sheet, row, col, flags, info);
    }
    finally
    {
      this.group.release(cursor);
    }
  }
  
  public Formula parse(TokenCursor cursor, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo info)
    throws F1Exception
  {
    checkSupBooks();
    // Flag bit 0x1 lets the parser make a name it does not find; bits 0x2, 0x4 and 0x8 go to the
    // parser.
    FormulaParser parser = allocParser(book, sheet, row, col, (flags & 0x1) != 0);
    try
    {
      // Bit 0x2 is passed inverted; the parser returns to the pool whatever happens.
      return parser.parse(cursor, (flags & 0x2) == 0, (flags & 0x4) != 0, (flags & 0x8) != 0, info);
    }
    finally
    {
      releaseParser(parser);
    }
  }
  
  /**
   * Null or empty text yields null rather than a formula.
   */
  public Formula parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo info)
    throws F1Exception
  {
    if ((text == null) || (text.length() == 0)) {
      return null;
    }
    TokenCursor cursor = this.group.allocateFromString(text);
    try
    {
      return parse(cursor, book, sheet, row, col, flags, info);
    }
    finally
    {
      this.group.release(cursor);
    }
  }
  
  /**
   * Classes are resolved before the token is added, while the operands are still the top stack
   * slots; the stack then drops by argCount - 1, so a binary operator leaves one operand where
   * there were two.
   */
  protected void addOperator(Operator operator, int offset)
  {
    short resultClass = resolveOperatorClass(operator);
    addToken(operator.code, offset, 1 - operator.getArgCount());
    this.lastToken.setResultClass(resultClass);
  }
  
  /**
   * Appends the token, moves stackTop by stackDelta and stores the token in the new top slot,
   * growing the stack through Obj.checkSize when the top reaches its length. stackDelta is 1 for
   * an operand and 1 - n for a token consuming n operands.
   */
  protected void push(Expr token, int stackDelta)
  {
    try
    {
      if (this.lastToken != null) {
        this.lastToken.next = token;
      } else {
        this.firstToken = token;
      }
      this.lastToken = token;
      if ((this.stackTop += stackDelta) >= this.tokenStack.length) {
        this.tokenStack = ((Expr[])Obj.checkSize(Class.forName(Mapper.m_strMap[10]), this.tokenStack, this.stackTop + 1, this.stackTop / 2));
      }
      this.tokenStack[this.stackTop] = token;
      // pending branches jump to the next token pushed
      while (this.pendingBranchTop >= 0) {
        this.pendingBranches[this.pendingBranchTop--].target = token;
      }
    }
    catch (Throwable e)
    {
    }
  }
  
  protected void addToken(short code, int offset, int stackDelta)
  {
    push(new Expr(code, offset), stackDelta);
  }
  
  protected void addArea(int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRel, boolean firstColRel, boolean lastRowRel, boolean lastColRel, short tokenClass, int offset)
  {
    push(new LocalAreaToken(firstRow, firstCol, lastRow, lastCol, firstRowRel, firstColRel, lastRowRel, lastColRel, tokenClass, offset), 1);
  }
  
  protected void addArea3d(CellRangeRef range, int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRel, boolean firstColRel, boolean lastRowRel, boolean lastColRel, short tokenClass, int offset)
  {
    push(new AreaToken(range, firstRow, firstCol, lastRow, lastCol, firstRowRel, firstColRel, lastRowRel, lastColRel, tokenClass, offset), 1);
  }
  
  protected void addArray(ArrayConstant array, boolean flag, short tokenClass, int offset)
  {
    push(new ArrayToken(array, flag, tokenClass, offset), 1);
  }
  
  protected void addChooseBranch()
  {
    push(new ChooseBranch(), 1);
  }
  
  /**
   * Variable-argument functions go through addVarFunction with their minimum count and tokenClass
   * + 1; fixed ones resolve classes, then push a FormulaToken for custom functions or a
   * ValueRefToken otherwise, replacing minArgs operands with one.
   */
  protected void addFunction(int id, short tokenClass, int offset)
  {
    Function function = Function.get(id);
    if (function.variableArgs)
    {
      addVarFunction(id, function.minArgs, (short)(tokenClass + 1), offset);
      return;
    }
    short resultClass = resolveArgClasses(function, function.minArgs);
    Expr token = function.custom ? new FormulaToken(function, tokenClass, offset) : new ValueRefToken(function, tokenClass, offset);
    push(token, 1 - function.minArgs);
    this.lastToken.setResultClass(resultClass);
  }
  
  /**
   * Pushes nothing when argCount is outside the function's minimum and maximum. Function 255
   * always gets class bits 0x40.
   */
  protected void addVarFunction(int id, int argCount, short tokenClass, int offset)
  {
    Object result = null;
    Function function = Function.get(id);
    if (function.id == 255) {
      tokenClass = (short)(tokenClass & ~0x60 | 0x40);
    }
    if ((argCount >= function.minArgs) && (argCount <= function.maxArgs))
    {
      // Custom functions get a SumRangeToken for id 4 and a FunctionOperator otherwise; built-in
      // ones get a FunctionCallToken.
      FunctionCallToken token = function.custom ? id == 4 ? new SumRangeToken(argCount, offset) : new FunctionOperator(function, argCount, tokenClass, offset) : new FunctionCallToken(function, argCount, tokenClass, offset);
      // Function id 1 with a Branch two slots below the top uses the branch layout built during
      // parsing. With three arguments the if-branch is at top-4, the else-branch at top-2 and the
      // end-branch at top; the if-branch jumps to the first token after the else-branch, and the
      // else and end branches jump to whatever is pushed next. With two, both branches jump to the
      // next token and reversed is set.
      if ((id == 1) && ((this.tokenStack[(this.stackTop - 2)] instanceof Branch)))
      {
        if (argCount == 3)
        {
          Branch ifBranch = (IfBranch)this.tokenStack[(this.stackTop - 4)];
          Branch elseBranch = (Branch)this.tokenStack[(this.stackTop - 2)];
          Branch endBranch = (Branch)this.tokenStack[this.stackTop];
          push(token, -5);
          ifBranch.target = elseBranch.next;
          addPendingBranch(endBranch);
          addPendingBranch(elseBranch);
          return;
        }
        IfBranch ifBranch = (IfBranch)this.tokenStack[(this.stackTop - 2)];
        Branch endBranch = (Branch)this.tokenStack[this.stackTop];
        push(token, -3);
        addPendingBranch(ifBranch);
        addPendingBranch(endBranch);
        ifBranch.reversed = true;
        return;
      }
      // Function 100 arrives as a ChooseBranch and a branch after each choice. Popping 2 * choices
      // + 1 slots leaves the ChooseBranch at stackTop + 1 and the other branches at every second
      // slot above it; all become pending, and the token after each branch but the last is
      // recorded as a choice. With three arguments the delta is -5, branches sit at top+1, +3 and
      // +5, and args gets the tokens after the first two.
      if (id == 100)
      {
        int choices = argCount - 1;
        push(token, choices * -2 - 1);
        ChooseBranch choose = (ChooseBranch)this.tokenStack[(this.stackTop + 1)];
        choose.args = new Expr[choices];
        int i = 0;
        while (true)
        {
          Branch branch = (Branch)this.tokenStack[(this.stackTop + i * 2 + 1)];
          addPendingBranch(branch);
          if (i == choices) {
            return;
          }
          choose.args[i++] = branch.next;
        }
      }
      // Other functions resolve classes, then replace argCount operands with one.
      short resultClass = resolveArgClasses(function, argCount);
      push(token, 1 - argCount);
      this.lastToken.setResultClass(resultClass);
    }
  }
  
  protected void addBranch()
  {
    push(new Branch(), 1);
  }
  
  protected void addIfBranch()
  {
    push(new IfBranch(), 1);
  }
  
  /**
   * Raises the count held in the low five bits of the last token's argInfo by one: argInfo 2 gives
   * 3.
   */
  protected void incrementArgCount()
  {
    this.lastToken.setArgCount((this.lastToken.argInfo & 0x1F) + 1);
  }
  
  protected void addCellRef(int row, int col, boolean rowRel, boolean colRel, short tokenClass, int offset)
  {
    push(new RefOperation(row, col, rowRel, colRel, tokenClass, offset), 1);
  }
  
  protected void addCellRef3d(CellRangeRef range, int row, int col, boolean rowRel, boolean colRel, short tokenClass, int offset)
  {
    push(new RefOperation3d(range, row, col, rowRel, colRel, tokenClass, offset), 1);
  }
  
  /**
   * Resolves argument classes as function 4, then replaces argCount operands with a SumRangeToken.
   */
  protected void addSum(int argCount, int offset)
  {
    resolveArgClasses(Function.get(4), argCount);
    push(new SumRangeToken(argCount, offset), 1 - argCount);
  }
  
  protected void addNumber(NumberValue value, int offset)
  {
    push(new ValueToken(value, offset), 1);
  }
  
  public void recalc(BookImpl book, boolean interruptible, boolean complete)
    throws InterruptedException
  {
    checkSupBooks();
    ((RecalcBook)book.relatedBooks).recalc(interruptible, complete);
  }
  
  public void recalc(SheetImpl sheet, int row, int col)
  {
    checkSupBooks();
    ((RecalcBook)sheet.book.relatedBooks).evaluateSheetCell(sheet, row, col);
  }
  
  void releaseEvaluator(FormulaEvaluator evaluator)
  {
    evaluator.resetState();
    evaluator.linkedEvaluator = this.evaluatorPool;
    this.evaluatorPool = evaluator;
  }
  
  void releaseParser(FormulaParser parser)
  {
    parser.nextFree = this.parserPool;
    this.parserPool = parser;
  }
  
  /**
   * Swaps one token of the formula being built: the new one takes the old one's successor, every
   * token's links to the old one are redirected, and firstToken, lastToken and any stack slot
   * holding it are updated.
   */
  protected void replaceToken(Expr oldToken, Expr newToken)
  {
    newToken.next = oldToken.next;
    Expr token = this.firstToken;
    while (token != null)
    {
      token.replaceRef(oldToken, newToken);
      token = token.next;
    }
    if (this.firstToken == oldToken) {
      this.firstToken = newToken;
    }
    // The node that replaces the last one also takes the top slot, which a fused binary operator
    // has already lowered onto its left operand.
    if (this.lastToken == oldToken) {
      this.lastToken = newToken;
      this.tokenStack[this.stackTop] = newToken;
    }
    for (int i = this.stackTop + 1; i-- > 0;) {
      if (this.tokenStack[i] == oldToken) {
        this.tokenStack[i] = newToken;
      }
    }
  }
  
  /**
   * Same swap on any list given by its head, returning the possibly new head; the fields of the
   * formula being built are left alone.
   */
  protected Expr replaceTokenIn(Expr first, Expr oldToken, Expr newToken)
  {
    newToken.next = oldToken.next;
    Expr token = first;
    while (token != null)
    {
      token.replaceRef(oldToken, newToken);
      token = token.next;
    }
    if (first == oldToken) {
      return newToken;
    }
    return first;
  }
  
  /**
   * Runs on the pool thread under the group lock: refreshes sheet links, recalculates each open
   * book's automatic group interruptibly, then collects garbage if scheduled.
   */
  public void run()
  {
    boolean recalcDone = false;
    boolean retry = false;
    this.group.getLock();
    try
    {
      checkSupBooks();
      for (int i = 0; i < this.cache.count; i++)
      {
        BookImpl book = this.cache.getBook(i);
        if (!book.closed) {
          checkRecalc(book, true, true);
        }
      }
      recalcDone = true;
      checkGC(true);
    }
    catch (InterruptedException e)
    {
      // An interruption schedules one retry unless a retry is already pending.
      retry = !this.retryPending;
      this.retryPending = true;
    }
    finally
    {
      // Cleared before unlocking so scheduleInvoke can queue again.
      this.invokePending = false;
      this.group.unlock();
    }
    if (retry)
    {
      // Interrupted during recalculation, the thread only yields; interrupted during collection,
      // it waits a second. Either way it then requeues under the lock.
      if (!recalcDone)
      {
        Thread.yield();
      }
      else
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (Throwable e) {}
      }
      this.group.getLock();
      try
      {
        scheduleInvoke();
        this.retryPending = false;
      }
      finally
      {
        this.group.unlock();
      }
    }
  }
  
  public void scheduleGC()
  {
    if (!this.gcScheduled)
    {
      this.gcScheduled = true;
      scheduleInvoke();
    }
  }
  
  /**
   * Both arrays are created lazily at ten slots and recreated after collectGarbage drops them. An
   * array formula starts with an ArrayHeaderToken as its only token; the operand stack and pending
   * branches start empty at -1.
   */
  protected void beginFormula(boolean arrayFormula)
  {
    if (this.tokenStack == null)
    {
      this.pendingBranches = new Branch[10];
      this.tokenStack = new Expr[10];
    }
    this.pendingBranchTop = -1;
    this.stackTop = -1;
    this.arrayFormula = arrayFormula;
    this.lastToken = (this.firstToken = arrayFormula ? new ArrayHeaderToken() : null);
  }
  
  /**
   * Borrows a pooled text builder bound to this formula and cell, and builds the text with the
   * given locale.
   */
  public TextBuffer unparse(Formula formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo info)
  {
    FormulaRef formulaRef = (FormulaRef)formula;
    FormulaTextBuilder builder = allocUnparser(book, sheet, formulaRef, row, col);
    return builder.build(-1, info);
  }
  
  /**
   * Rebuilds linked-book state in four passes; groups are reset before they are regrouped, and the
   * flag is cleared only after all passes.
   */
  void updateSupBooks()
  {
    // Books no longer in the cache leave every scope, and each scope then updates itself against
    // the group.
    int index = this.scopes.count;
    while (index-- > 0)
    {
      LockableBase list = this.scopes;
      NameScope scope = (NameScope)((index >= list.count) ? null : list.items[index]);
      for (int i = 0; i < scope.getBookCount(); i++)
      {
        BookImpl book = scope.getBook(i);
        if (!this.cache.contains(book)) {
          scope.removeBook(book);
        }
      }
      scope.update(this.group);
    }
    // Every book in a multi-book group gets a fresh group of its own.
    for (int i = 0; i < this.cache.count; i++)
    {
      BookImpl book = this.cache.getBook(i);
      if (((BookGroup)book.relatedBooks).books.length != 1) {
        book.relatedBooks = new RecalcBook(book);
      }
    }
    // Each open owner book's group then takes in every open book that refers to it.
    index = this.scopes.count;
    while (index-- > 0)
    {
      LockableBase list = this.scopes;
      NameScope scope = (NameScope)((index >= list.count) ? null : list.items[index]);
      BookImpl owner = scope.book;
      if ((owner != null) && (!owner.closed))
      {
        int bookIndex = scope.getBookCount();
        while (bookIndex-- > 0)
        {
          BookImpl book = scope.getBook(bookIndex);
          if ((!book.closed) && (!owner.relatedBooks.contains(book))) {
            ((RecalcBook)owner.relatedBooks).addBooks(book);
          }
        }
      }
    }
    // Sheet spans of ranges whose book is absent, or loaded and open, are clamped to the scope's
    // sheet count and put in order; a span with a negative end becomes -1..-1 unless it is exactly
    // -2..-2. With three sheets, 1..5 becomes 1..2 and 4..6 becomes 2..2.
    for (int i = 0; i < this.ranges.count; i++)
    {
      LockableBase list = this.ranges;
      CellRangeRef range = (CellRangeRef)((i >= list.count) ? null : list.items[i]);
      int first = range.startRow;
      int last = range.endRow;
      NameScope scope = range.sheetRef;
      BookImpl book = scope.book;
      if ((book == null) || ((book.isLoaded()) && (!book.closed)))
      {
        int sheetCount = scope.getSheetCount();
        if (first >= sheetCount) {
          first = sheetCount - 1;
        }
        if (last >= sheetCount) {
          last = sheetCount - 1;
        }
        if ((first >= 0) && (last >= 0))
        {
          if (first > last)
          {
            int swap = first;
            first = last;
            last = swap;
          }
        }
        else if ((first != -2) || (last != -2))
        {
          last = -1;
          first = -1;
        }
        range.startRow = ((short)first);
        range.endRow = ((short)last);
      }
    }
    scheduleInvoke();
    this.supBooksInvalid = false;
  }
}
