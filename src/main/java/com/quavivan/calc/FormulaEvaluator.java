/*
 * Runs spreadsheet formulas on a preallocated, doubly linked operand stack, and during a
 * recalculation makes sure each cell is calculated after the cells it reads. recalcDirtyCells
 * walks the dirty list and runEvaluation drives the token loop. When a reference meets a cell not
 * yet calculated in the current epoch, pushCell saves the waiting cell in a RangeFrame and
 * switches to that cell; popFrame later restores the waiting cell, may re-sort the finished cell
 * in the recalc lists, and resumes any interrupted range walk. Named range definitions are
 * evaluated in the same way through TaskFrame entries, pushed by pushTask and popped by
 * popSubTask. Each cell keeps a level and an epoch stamp, so an unchanged cell can skip evaluation
 * when only its dependencies need checking. The arithmetic, comparison and aggregation methods
 * write their result into the lower operand and report failures as error operands rather than
 * exceptions.
 */
package com.quavivan.calc;

import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.ExtRangeRef;
import com.f1j.spreadsheet.FormulaCache;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.RangeIterator;
import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetRow;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.DateFields;
import com.seldelor.util.FormatBuffer;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;
import com.seldelor.util.WorkBuffer;

/**
 * Evaluates formulas on an operand stack and tracks the dependencies
 * between the cells being recalculated.
 */
public class FormulaEvaluator extends Base implements FuncContext {
    /**
     * The NumericValue to return when a blank (empty) cell is accessed.
     */
    public NumericValue blankValue = new NumericValue();
    /**
     * The book being calculated.
     */
    public BookImpl book;
    /**
     * The sheet being calculated.
     */
    public SheetImpl sheet;
    /**
     * The column that relative references are resolved against.
     */
    public int baseCol;
    /**
     * The row that relative references are resolved against.
     */
    public int baseRow;
    public boolean calcFlag;
    public int calcMode;
    public int calcStatus;
    /**
     * Cells whose epoch is lower than this one have not been calculated yet.
     */
    public int epoch;
    /**
     * The RecalcBook being calculated.
     */
    public RecalcBook recalcBook;
    /**
     * The minimum priority to calculate.
     */
    public short minPriority;
    /**
     * The dependency level given to cells that have none yet.
     */
    public int defaultLevel;
    /**
     * The cell being evaluated.
     */
    public CellNode currentCell;
    /**
     * The next dirty cell to recalculate.
     */
    public CellNode nextDirtyCell;
    /**
     * The expression being evaluated.
     */
    public Expr expr;
    /**
     * The expression whose dependencies are being checked.
     */
    public Expr subExpr;
    /**
     * The greatest dependency level encountered so far.
     */
    public int level;
    /**
     * Set when a cell that was read carries the 0x4000 bit or is reached while it is still being
     * evaluated. When the current cell finishes, runEvaluation copies this into the cell's 0x4000
     * flag bit.
     */
    public boolean changed;
    /**
     * True while subExpr is walked by checkDependencies instead of being evaluated. In that mode
     * no operand values are produced, so popFrame and popSubTask push or drop results to match.
     */
    public boolean checkingDeps;
    /**
     * When true, each cell or range reference visits its cells through visitCell or walkRange.
     * Either of these can suspend the current cell so that a cell it reads is calculated first.
     */
    public boolean trackDeps;
    /**
     * Set by recalcDirtyCells and cleared by startCell and evaluateFormula. pushTask copies it
     * into trackDeps for a named range definition.
     */
    public boolean inRecalc;
    /**
     * Gates the call to engine.group.checkInterrupted before each dirty cell in recalcDirtyCells.
     */
    public boolean checkInterrupt;
    /**
     * The top of the operand stack.
     */
    public Operand top;
    FormulaEvaluator linkedEvaluator;
    /**
     * The locale info of the engine.
     */
    BasicLocaleInfo localeInfo;
    /**
     * Supplies the group used for locale info, for creating operands and for interrupt checks.
     */
    public CalcEngine engine;
    /**
     * The stack of arguments, used to pass arguments around.
     */
    public Operand[] stack;

    /**
     * A second chain of 100 operands, built by the constructor with the same prev/next links and
     * indexes as stack.
     */
    public Operand[] spareStack;

    /**
     * Length of stack. Callers keep at least 50 free slots above top by calling backStop whenever
     * top.index + 50 exceeds this length.
     */
    public int stackSize;

    /**
     * firstArg and secondArg are set by evalPair to the two operands it converted.
     */
    Operand firstArg;

    Operand secondArg;

    short scratchShort;

    /**
     * Set by collectValues and collectSheetRange when a referenced cell or row is empty, or when
     * the block reaches past the sheet's stored rows or a row's stored cells.
     */
    boolean hadBlanks;

    /**
     * Bit 0x1 stops collectNumbers and collectSheetNumbers from counting non-numeric cells, even
     * when the sheet's textAsZero is set.
     */
    int countFlags;

    int scratchInt1;

    int scratchInt2;

    int scratchInt3;

    int scratchInt4;

    long scratchLong;

    double scratchDouble1;
    double scratchDouble2;

    double scratchDouble3;
    double scratchDouble4;
    double scratchDouble5;

    DateFields fields1;

    DateFields fields2;

    DateFields fields3;

    DateFields fields4;

    DateFields fields5;

    DateFields fields6;

    ArrayConstant array1;

    ArrayConstant array2;

    ArrayConstant array3;

    ArrayConstant array4;

    ArrayConstant array5;

    double[] doubles1;

    double[] doubles2;

    double[] doubles3;

    double[] doubles4;

    double[] doubles5;

    int[] ints1;

    int[] ints2;

    int[] ints3;

    int scratchCount;

    ExtRangeRef refList;

    Database database;

    ArrayConstant resultArray = new ArrayConstant();

    Aggregate aggregate1;

    Aggregate aggregate2;

    Aggregate aggregate3;

    Aggregate aggregate4;

    Aggregate aggregate5;

    Aggregate aggregate6;

    Aggregate aggregate7;

    Aggregate aggregate8;

    Aggregate aggregate9;

    Aggregate aggregate10;

    Aggregate aggregate11;

    Aggregate aggregate12;

    Aggregate aggregate13;

    Accumulator accumulator1;

    Accumulator accumulator2;

    Accumulator accumulator3;

    Accumulator accumulator4;

    Accumulator accumulator5;

    Accumulator accumulator6;

    Accumulator accumulator7;

    Accumulator accumulator8;

    Accumulator accumulator9;

    Accumulator accumulator10;

    Accumulator accumulator11;

    Accumulator accumulator12;

    PairedArrayFunction pairedFunction1;

    PairedArrayFunction pairedFunction2;

    PairedArrayFunction pairedFunction3;

    PairedArrayFunction pairedFunction4;

    PairedArrayFunction pairedFunction5;

    PairedArrayFunction pairedFunction6;

    PairedArrayFunction pairedFunction7;

    PairedArrayFunction pairedFunction8;

    PairedArrayFunction pairedFunction9;

    PairedArrayFunction pairedFunction10;

    PairedArrayFunction pairedFunction11;

    DateFields scratchFields;

    TokenCursor tokenStream;
    /**
     * The formula cache, cleared by resetState.
     */
    FormulaCache formulaCache;

    RangeIterator rangeIterator;

    CalcWorkspace workspace;

    WorkBuffer workBuffer;

    FormatBuffer formatBuffer;
    /**
     * Scratch ranges (reusable).
     */
    RefRange firstRange;

    RefRange secondRange;

    /**
     * Filled by matchIndexed from the right operand's range list and then handed to the left
     * operand.
     */
    ExtRangeRef rangeList;

    ArrayConstant scratchArray;
    /**
     * The bottom Operand of the stack, it holds the index -1.
     */
    Operand baseOperand;
    /**
     * The state of the random number generator.
     */
    private int randomSeed;
    /**
     * The stack of cells whose evaluation was interrupted by a dependency.
     */
    RangeFrame frames;
    /**
     * Frames that can be reused.
     */
    RangeFrame freeFrames;
    /**
     * The stack of named ranges being evaluated.
     */
    TaskFrame tasks;
    /**
     * Task frames that can be reused.
     */
    TaskFrame freeTasks;

    /**
     * The value reported by getArgumentCount.
     */
    public int argumentCount;

    /**
     * State of an array evaluation, saved and restored around each one: pending is set while its
     * element passes run, forceEval cleared, and depth and counter hold the row and column of the
     * element being calculated.
     */
    boolean pending;

    boolean forceEval;

    int depth;

    int counter;

    /**
     * Creates a new FormulaEvaluator.
     *
     * @param  calcEngine                  The master CalcEngine
     */
    FormulaEvaluator(CalcEngine calcEngine) {
        engine = calcEngine;
        localeInfo = engine.group.getBasicLocaleInfo();
        Operand defaultHead = new Operand(this, calcEngine.group);
        // baseOperand sits below stack[0] with index -1, so an empty stack has top equal to
        // baseOperand.
        baseOperand = defaultHead;
        top = defaultHead;
        Operand topCell = defaultHead;
        baseOperand.index = -1;
        // Each Operand is linked to its neighbours and holds its slot as index. A push is top =
        // top.next and a pop is top = top.prev, with no allocation.
        Operand[] operands = new Operand[100];
        for (int ix = 0; ix < 100; ix++) {
            Operand cell = new Operand(this, calcEngine.group);
            topCell.next = cell;
            operands[ix] = cell;
            cell.index = (short) ix;
            cell.prev = topCell;
            topCell = cell;
        }
        // spareStack gets its own chain; the head operand of that chain is not stored in the
        // array.
        Operand nilCell = new Operand(this, calcEngine.group);
        Operand[] seedStack = new Operand[100];
        for (int ix = 0; ix < 100; ix++) {
            Operand cell = new Operand(this, calcEngine.group);
            nilCell.next = cell;
            seedStack[ix] = cell;
            cell.index = (short) ix;
            cell.prev = nilCell;
            nilCell = cell;
        }
        stack = operands;
        stackSize = operands.length;
        spareStack = seedStack;

        scratchFields = new DateFields();
        fields1 = new DateFields();
        fields2 = new DateFields();
        fields3 = new DateFields();
        fields4 = new DateFields();
        fields5 = new DateFields();
        fields6 = new DateFields();

        array1 = new ArrayConstant();
        array2 = new ArrayConstant();
        array3 = new ArrayConstant();
        array4 = new ArrayConstant();
        array5 = new ArrayConstant();

        tokenStream = new TokenCursor(engine.group);
        formulaCache = new FormulaCache();
        rangeIterator = new RangeIterator();
        workspace = new CalcWorkspace(engine.group);
        workBuffer = new WorkBuffer();
        formatBuffer = new FormatBuffer();

        firstRange = new RefRange();
        secondRange = new RefRange();
        rangeList = new ExtRangeRef();
        refList = new ExtRangeRef();
        scratchArray = new ArrayConstant();

        // OR with 1 keeps the seed odd and so nonzero; a multiplicative generator seeded with zero
        // would stay at zero.
        randomSeed = Math.abs((int) System.currentTimeMillis()) | 0x0001;
        // This first draw leaves top one slot above baseOperand. startCell and recalcDirtyCells
        // reset top before they evaluate anything.
        nextRandom();
    }

    /**
     * Replaces the top number with its absolute value in place; nothing happens when peekNumber
     * returns null.
     */
    public final void absValue() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null) {
            valA.value = Math.abs(valA.value);
        }
    }

    /**
     * Pops the right operand and adds it into the left one, which becomes the result at top. An
     * infinite sum, such as 1e308 + 1e308, becomes error 6.
     */
    public final void addTop() {
        Operand operand;

        operand = popNumber();
        if (operand != null) {
            ((NumericValue) operand).value += ((NumericValue) operand.next).value;
            if (Double.isInfinite(((NumericValue) operand).value))
                operand.setError((short) 6);
        }
    }

    /**
     * Converts stack[base] and stack[base + 1] to numbers. When only the second fails, its state
     * is copied onto the first so that stack[base] carries the failure. When the first fails, it
     * keeps its own state.
     */
    boolean evalPair(int base) {
        if ((firstArg = stack[base]).toNumber(this)) {
            if ((secondArg = stack[base + 1]).toNumber(this)) {
                return true;
            }
            firstArg.assign(secondArg);
        }
        return false;
    }

    /**
     * Pops the right operand of a comparison and resolves both operands. Returns true only when
     * neither has type 4. If only the right one has type 4, it is copied onto the left one, which
     * stays at top as the result.
     */
    boolean checkTop() {
        Operand right;

        right = top;
        top.resolve(this);
        (top = top.prev).resolve(this);
        if (((NumericValue) top).type != 4 && 0 == 0) {
            if (((NumericValue) right).type != 4) {
                return true;
            }
            top.assign(right);
        }
        return false;
    }

    /**
     * Decides whether a cell read by the current formula must be calculated first, and raises
     * level to the highest level among the cells read. Returns false only after pushCell has
     * suspended the current cell; resolve becomes that frame's discardResult. A null cell counts
     * as the book's baseLevel.
     */
    public boolean visitCell(SheetCell cell, boolean resolve) throws InterruptedException {
        if (cell != null) {
            // The cell has no stamp for this epoch yet. It is calculated now, unless it is already
            // on the evaluation path; in that case level jumps to epoch and changed is set.
            if (cell.epoch < epoch) {
                // The bits above 0x7fff are set by startCell, startCellStateFrame and
                // recalcDirtyCells while a cell is being evaluated, and they are cleared when it
                // finishes.
                if ((cell.flags & ~0x7fff) == 0) {
                    CellNode node = (CellNode) cell;
                    // A cell whose priority bits (flags & 3) are below minPriority is not
                    // calculated in this pass; it is only stamped below.
                    if ((((SheetCell) node).flags & 3) >= minPriority) {
                        pushCell(node, resolve);
                        return false;
                    }
                } else {
                    level = epoch;
                    changed = true;
                }
                // Reached only for a cell that was not pushed, so the cell is not visited again in
                // this epoch.
                cell.epoch = (char) epoch;
            } else if ((cell.flags & ~0x3fff) == 0) {
                if (cell.level > level) {
                    level = cell.level;
                }
            } else {
                level = epoch;
                changed = true;
            }
        } else if (((BookGroup) recalcBook).baseLevel > level) {
            level = ((BookGroup) recalcBook).baseLevel;
        }
        return true;
    }

    /**
     * Visits the cells of a range starting at row, col; when a cell still needs
     * to be calculated the walk position is saved in the new frame and false
     * is returned.
     */
    boolean walkRange(SheetImpl source, int row, int col, int startRow, int startCol, int endRow, int endCol, boolean partial) throws InterruptedException {
        // Rows past source.count are clipped. Any clipping, or any missing row or cell, sets
        // partial, which raises level to baseLevel once the walk ends, as visitCell does for a
        // null cell.
        if (endRow >= source.count) {
            endRow = source.count - 1;
            partial = true;
        }
        while (true) {
            if (row > endRow) {
                if (partial && ((BookGroup) recalcBook).baseLevel > level) {
                    level = ((BookGroup) recalcBook).baseLevel;
                }
                return true;
            }
            SheetRow sheetRow = source.rows[row];
            if (sheetRow != null) {
                int lastCol = endCol;
                SheetCell[] cells = sheetRow.cells;
                if (lastCol >= sheetRow.cellCount) {
                    lastCol = sheetRow.cellCount - 1;
                    partial = true;
                }
                // The first row resumes at col; every later row starts at startCol, which is set
                // at the end of each row.
                for (; col <= lastCol; col++) {
                    SheetCell cell = cells[col];
                    if (cell != null) {
                        if (cell.epoch < epoch) {
                            if ((cell.flags & ~0x7fff) == 0) {
                                CellNode node = (CellNode) cell;
                                if ((((SheetCell) node).flags & 3) >= minPriority) {
                                    // The walk stops here, and its position, including this col,
                                    // is stored in the frame pushCell just created. popFrame
                                    // resumes at this same cell, which by then is stamped and only
                                    // contributes its level.
                                    pushCell(node, true);
                                    frames.rangeSheet = source;
                                    frames.rangeRow = row;
                                    frames.rangeCol = col;
                                    frames.rangeStartRow = startRow;
                                    frames.rangeStartCol = startCol;
                                    frames.rangeEndRow = endRow;
                                    frames.rangeEndCol = endCol;
                                    frames.rangePartial = partial;
                                    return false;
                                }
                            } else {
                                level = epoch;
                                changed = true;
                            }
                            cell.epoch = (char) epoch;
                        } else if ((cell.flags & ~0x3fff) == 0) {
                            if (cell.level > level) {
                                level = cell.level;
                            }
                        } else {
                            level = epoch;
                            changed = true;
                        }
                    } else {
                        // An empty cell inside the block marks the walk as partial.
                        partial = true;
                    }
                }
                col = startCol;
            } else {
                partial = true;
            }
            row++;
        }
    }

    /**
     * Converts count arguments to numbers; the arguments are laid out from top's slot upward.
     */
    public boolean evalArgs(int count) {
        return evalOperands(count, (int) top.index);
    }

    /**
     * Stops at the first argument that fails to convert and lets clearErrors copy the error down
     * to stack[base]; later arguments are left unconverted.
     */
    boolean evalOperands(int count, int base) {
        for (int ix = 0; ix < count; ix++) {
            if (!stack[base + ix].toNumber(this)) {
                clearErrors(count, base);
                return false;
            }
        }
        return true;
    }

    /**
     * Visits every cell of a block on the current sheet. The result is ignored because a
     * suspension is resumed from the frame's saved walk.
     */
    void recalcRange(int startRow, int startCol, int endRow, int endCol)
        throws InterruptedException
    {
        walkRange(sheet, startRow, startCol, startRow, startCol, endRow, endCol, false);
    }

    /**
     * Walks the same block on sheets firstSheet through lastSheet. On suspension the new frame
     * records the sheet index and lastSheet, so popFrame can continue with the sheets that follow.
     */
    void recalcBook(BookImpl targetBook, int firstSheet, int startRow, int startCol,
        int lastSheet, int endRow, int endCol) throws InterruptedException {
        for (int ix = firstSheet; ix <= lastSheet; ix++) {
            if (!walkRange(targetBook.sheets[ix], startRow, startCol, startRow, startCol, endRow, endCol, false)) {
                frames.sheetIndex = ix;
                frames.lastSheet = lastSheet;
                return;
            }
        }
    }

    /**
     * Resolves the relative parts against the base cell. The masks wrap the sum, so baseRow 0 with
     * relRow -1 gives 0x3FFFFFFF rather than a negative row.
     */
    public void recalcCell(int relRow, boolean rowRelative, int relCol, boolean colRelative) throws InterruptedException {
        visitCell(sheet.getCell(rowRelative ? relRow + baseRow & 0x3FFFFFFF : relRow, colRelative ? relCol + baseCol & 0x7FFF : relCol), true);
    }

    public void recalcAt(SheetImpl target, int row, int col) throws InterruptedException {
        visitCell(target.getCell(row, col), true);
    }

    /**
     * Same as evalOperands, but converts each argument to text.
     */
    boolean evalOperandsLazy(int count, int base) {
        for (int ix = 0; ix < count; ix++) {
            if (!stack[base + ix].toText(this)) {
                clearErrors(count, base);
                return false;
            }
        }
        return true;
    }

    /**
     * Pops the right text operand and appends its characters to the left operand's buffer, which
     * stays at top as the result. When either side is not text, popString has already left the
     * outcome at top and nothing is appended.
     */
    public final void appendString() {
        Operand valA;

        valA = popString();
        if (valA != null) {
            TextBuffer textBuffer = ((NumericValue) valA).text;
            TextBuffer srcBuffer = ((NumericValue) valA.next).text;

            char[] srcChars = srcBuffer.chars;
            int srcLen = srcBuffer.length;

            textBuffer.ensureCapacity(srcLen);

            Obj.arraycopy(srcChars, 0, textBuffer.chars, textBuffer.length, srcLen);

            textBuffer.length += srcLen;
        }
    }

    /**
     * Divides the left operand by the right one in place. A zero divisor gives error 2, and an
     * infinite quotient, such as 1e300 / 1e-300, gives error 6.
     */
    public final void divide() {
        Operand valA;

        valA = popNumber();
        if (valA != null) {
            NumericValue divisor = valA.next;
            if (divisor.value != 0.0) {
                ((NumericValue) valA).value /= divisor.value;
                if (Double.isInfinite(((NumericValue) valA).value))
                    valA.setError((short) 6);
                return;
            }
            valA.setError((short) 2);
        }
    }

    /**
     * Writes 1.0 or 0.0 with type 3 into the left operand, according to whether compare returns
     * zero. When checkTop fails, its error stays at top.
     */
    public final void compareEqual() {
        boolean equal;

        if (checkTop()) {
            NumericValue result = top;
            equal = top.compare(top.next, this) == 0;
            result.type = 3;
            result.value = (equal) ? 1.0 : 0.0;
        }
    }

    /**
     * Main loop of a calculation. It runs tokens while expr is set, then any dependency check in
     * subExpr, then finishes the current named range or cell. Finishing a cell either returns,
     * when no frame is pending, or calls popFrame to resume the cell that was waiting for it. One
     * call therefore calculates a whole chain of dependencies without recursion.
     */
    void runEvaluation() throws InterruptedException {
        while (true) {
            if (expr != null) {
                expr.evaluate(this);
                continue;
            }
            if (subExpr != null) {
                // checkDependencies runs until subExpr is null. It may set expr instead, for
                // example when pushCell switched to a cell that must be evaluated.
                do {
                    subExpr.checkDependencies(this);
                } while (subExpr != null);
                if (expr != null) {
                    continue;
                }
            }
            if (tasks == null) {
                Operand result = top;
                if (checkingDeps) {
                    // A dependency carries a higher level than the level stored for this cell, so
                    // checking is not enough. The formula is evaluated from its first token with
                    // tracking off, because its dependencies were already visited.
                    if (level > ((SheetCell) currentCell).level) {
                        trackDeps = false;
                        checkingDeps = false;
                        (expr = currentCell.formula.firstToken).evaluate(this);
                        continue;
                    }
                    // Nothing required evaluation, so the cell keeps its value and is only
                    // stamped.
                    if (changed) {
                        ((SheetCell) currentCell).flags |= 0x4000;
                    }
                    ((SheetCell) currentCell).epoch = (char) epoch;
                    ((SheetCell) currentCell).flags &= 0x7fff;
                    if (frames == null) {
                        checkingDeps = false;
                        return;
                    }
                    popFrame();
                    continue;
                }
                // resolve turns a reference result into its value, and a blank result is stored as
                // zero.
                result.resolve(this);
                if (((NumericValue) result).type == 0) {
                    result.blankToZero();
                }
                if (((NumericValue) result).type == 1) {
                    // Numeric results are reported to the sheet's listener when the book asks for
                    // change notification.
                    if (book.notifyChanges && ((SheetCell) currentCell).sheet.listener != null) {
                        ((SheetCell) currentCell).sheet.listener.valueChanged(engine.group, result);
                    }
                    if (changed) {
                        ((SheetCell) currentCell).flags |= 0x4000;
                        // With iteration on, a changed cell sets hasCircularRefs when its previous
                        // value was not a number, or when it moved by more than book.maxChange
                        // while iterations remain. For example, an old value of 10, a new value of
                        // 10.5 and a maxChange of 0.001 set it. The old value must be read before
                        // the assignment below.
                        if (book.iterate && !recalcBook.hasCircularRefs) {
                            if (((NumericValue) currentCell).type != 1 && 0 == 0) {
                                recalcBook.hasCircularRefs = true;
                            } else {
                                double diff = ((NumericValue) result).value - ((NumericValue) currentCell).value;
                                if ((diff >= 0.0 ? diff : -diff) > book.maxChange && recalcBook.iterationCount < book.maxIterations) {
                                    recalcBook.hasCircularRefs = true;
                                }
                            }
                        }
                    }
                    ((NumericValue) currentCell).type = 1;
                    ((NumericValue) currentCell).value = ((NumericValue) result).value;
                } else {
                    if (changed) {
                        ((SheetCell) currentCell).flags |= 0x4000;
                    }
                    currentCell.assignFrom(result);
                }
                ((SheetCell) currentCell).level = (char) level;
                ((SheetCell) currentCell).epoch = (char) epoch;
                ((SheetCell) currentCell).flags &= 0x7fff;
                if (frames == null) {
                    // Only a top-level cell of priority 1 whose level reached 2 or more moves from
                    // oneList to twoList; cells finished as dependencies are re-sorted
                    // by popFrame instead.
                    if ((((SheetCell) currentCell).flags & 3) == 1 && level >= 2) {
                        recalcBook.oneList.remove(currentCell);
                        recalcBook.twoList.append(currentCell);
                    }
                    // A finished top-level cell leaves no operands behind.
                    top = baseOperand;
                    return;
                }
                popFrame();
                continue;
            }
            // A named range definition has finished; popSubTask stores its value and resumes the
            // expression that referenced it.
            popSubTask();
        }
    }

    /**
     * Evaluates a formula for a given sheet and base cell outside the dependency machinery.
     * trackDeps is off, so no reference suspends, and only named range frames are popped here.
     * Book, sheet, base position, trackDeps, inRecalc and expr are restored afterwards, and the
     * result is left at top.
     */
    public void evaluateFormula(FormulaRef formulaRef, SheetImpl targetSheet, int row, int col) throws InterruptedException {
        // Keeps 50 free slots above top before the nested evaluation starts.
        if (top.index + 50 > stackSize) {
            backStop();
        }
        BookImpl bookSave = book;
        SheetImpl sheetSave = sheet;
        int rowSave = baseRow;
        int colSave = baseCol;
        boolean trackSave = trackDeps;
        boolean inRecalcSave = inRecalc;
        Expr exprSave = expr;
        sheet = targetSheet;
        book = targetSheet.book;
        baseRow = row;
        baseCol = col;
        checkingDeps = false;
        inRecalc = false;
        trackDeps = false;
        subExpr = null;
        (expr = formulaRef.firstToken).evaluate(this);
        while (true) {
            if (expr == null) {
                if (tasks != null) {
                    popSubTask();
                    continue;
                }
                expr = exprSave;
                inRecalc = inRecalcSave;
                trackDeps = trackSave;
                baseCol = colSave;
                baseRow = rowSave;
                sheet = sheetSave;
                book = bookSave;
                return;
            }
            expr.evaluate(this);
        }
    }

    /**
     * Pushes a new operand that holds the given error code.
     */
    public void setTopError(short error) {
        (top = top.next).setError(error);
    }

    /**
     * Evaluates one cell directly with dependency tracking off, so the cells it reads are used as
     * stored. Afterwards its level is set to 0xffff, which recalcDirtyCells and
     * startCellStateFrame treat as no level, and its epoch to 0, so a later recalculation
     * evaluates it again.
     */
    void startCell(CellNode cellNode) {
        top = baseOperand;
        trackDeps = false;
        inRecalc = false;
        changed = false;
        checkInterrupt = false;
        nextDirtyCell = null;
        currentCell = cellNode;
        ((SheetCell) cellNode).flags |= 0xffff8000;
        baseRow = cellNode.row;
        baseCol = cellNode.col;
        book = (sheet = ((SheetCell) cellNode).sheet).book;
        try {
            (expr = cellNode.formula.firstToken).evaluate(this);
            runEvaluation();
        } catch (InterruptedException e) {
            // an interrupted calculation leaves the cell as it is
        }
        ((SheetCell) cellNode).level = '\uffff';
        ((SheetCell) cellNode).epoch = '\0';
    }

    /**
     * Calculates each cell in the dirty list that starts at nextDirtyCell, each one through
     * runEvaluation. A cell already stamped with this epoch, for instance because an earlier cell
     * pulled it in as a dependency, is skipped.
     */
    void recalcDirtyCells() throws InterruptedException {
        top = baseOperand;
        inRecalc = true;
        while (nextDirtyCell != null) {
            if (checkInterrupt) {
                engine.group.checkInterrupted();
            }
            CellNode cell = nextDirtyCell;
            currentCell = cell;
            // The successor is taken before evaluation; popFrame also advances nextDirtyCell when
            // the cell it finishes is the next one in this list.
            nextDirtyCell = cell.next;
            if (((SheetCell) cell).epoch < epoch) {
                ((SheetCell) cell).flags |= 0xffff8000;
                changed = (((SheetCell) cell).flags & 0x4000) != 0;
                level = ((SheetCell) cell).level;
                baseRow = cell.row;
                baseCol = cell.col;
                book = (sheet = ((SheetCell) cell).sheet).book;
                FormulaRef formulaRef = cell.formula;
                // When none of the formula bits 0x6001 is set and the cell has a level, only its
                // dependencies are checked; otherwise the formula is evaluated with tracking on.
                // Bit 0x0001 sets the level to the epoch, and every cell that reads this one then
                // takes that level.
                if ((formulaRef.flags & 0x6001) == 0) {
                    // A level of 65535 means no level was assigned yet, so the cell is given
                    // defaultLevel and fully evaluated.
                    if (level != 65535) {
                        checkingDeps = true;
                        (subExpr = formulaRef.firstToken).checkDependencies(this);
                    } else {
                        ((SheetCell) cell).level = (char) (level = defaultLevel);
                        trackDeps = true;
                        (expr = formulaRef.firstToken).evaluate(this);
                    }
                } else {
                    if (level == 65535) {
                        ((SheetCell) cell).level = (char) (level = defaultLevel);
                    }
                    if ((formulaRef.flags & 1) != 0) {
                        level = epoch;
                    }
                    trackDeps = true;
                    (expr = formulaRef.firstToken).evaluate(this);
                }
                runEvaluation();
            }
        }
    }

    /**
     * Feeds every value of count arguments, starting at stack[base], into an Aggregate and writes
     * its result into stack[base]. References are read cell by cell, arrays element by element,
     * and other scalars go through accumulateRef. An error stops the loop unless includeErrors is
     * set; clearErrors then carries the error down to stack[base].
     */
    void collectValues(Aggregate aggregate, int count, int base, boolean includeErrors) {
        hadBlanks = false;
        aggregate.reset();
        for (int ix = 0; ix < count; ix++) {
            Operand operand = stack[base + ix];
            if (((NumericValue) operand).type == 5) {
                // A type 5 operand is read as the single cell at firstRow, firstCol; without a
                // sheet it gives error 4.
                if (operand.sheet == null) {
                    operand.setError((short) 4);
                    clearErrors(count, base);
                    return;
                }
                NumericValue value = operand.sheet.getCell(operand.firstRow, operand.firstCol);
                if (value != null) {
                    if (value.type == 4 && !includeErrors) {
                        operand.setError(value.errorCode());
                        clearErrors(count, base);
                        return;
                    }
                    aggregate.accumulateValue(engine.group, value);
                } else {
                    hadBlanks = true;
                }
            } else if (((NumericValue) operand).type == 6) {
                if (!collectSheetRange(aggregate, operand.sheet, operand.firstRow, operand.firstCol, operand.lastRow, operand.lastCol, base, includeErrors)) {
                    clearErrors(count, base);
                    return;
                }
            } else {
                if (((NumericValue) operand).type == 7) {
                    for (int ix2 = 0; ix2 < operand.ranges.size(); ix2++) {
                        RefRange refRange = operand.ranges.get(ix2);
                        if (!collectSheetRange(aggregate, ((ExtRangeRef) operand.ranges).sheet, refRange.firstRow, refRange.firstCol, refRange.lastRow, refRange.lastCol, base, includeErrors)) {
                            clearErrors(count, base);
                            return;
                        }
                    }
                    continue;
                }
                if (((NumericValue) operand).type == 8) {
                    for (int sheetIndex = operand.firstSheet; sheetIndex <= operand.lastSheet; sheetIndex++) {
                        if (!collectSheetRange(aggregate, operand.book.sheets[sheetIndex], operand.firstRow, operand.firstCol, operand.lastRow, operand.lastCol, base, includeErrors)) {
                            clearErrors(count, base);
                            return;
                        }
                    }
                    continue;
                }
                // Types 9 and 10 both hold an ArrayConstant, taken from arrayConstant and array
                // respectively. An error element is copied onto the operand before it is spread.
                if (((NumericValue) operand).type == 9 || ((NumericValue) operand).type == 10) {
                    ArrayConstant arrayConst = ((NumericValue) operand).type == 9 ? operand.arrayConstant : operand.array;
                    int rows = arrayConst.rows();
                    int cols = arrayConst.cols();
                    for (int ix2 = 0; ix2 < rows; ix2++) {
                        NumericValue[] row = arrayConst.row(ix2);
                        for (int col = 0; col < cols; col++) {
                            NumericValue value = row[col];
                            if (!includeErrors && value.type == 4) {
                                operand.assignFrom(value);
                                clearErrors(count, base);
                                return;
                            }
                            aggregate.accumulateValue(engine.group, value);
                        }
                    }
                    continue;
                }
                if (((NumericValue) operand).type == 4 && !includeErrors) {
                    clearErrors(count, base);
                    return;
                }
                // Other scalars, including errors when includeErrors is set, are handed over
                // whole.
                aggregate.accumulateRef(this, operand);
            }
        }
        // Reached only when no argument stopped the loop.
        aggregate.emitResult(stack[base]);
    }

    /**
     * Adds the stored cells of one block to the aggregate, clipping rows to source.count and
     * columns to each row's cellCount; clipped or empty parts set hadBlanks. With a null sheet
     * (error 4), or an error cell while includeErrors is off, stack[base] gets the error and false
     * is returned.
     */
    boolean collectSheetRange(Aggregate aggregate, SheetImpl source, int startRow, int startCol, int endRow, int endCol, int base, boolean includeErrors) {
        if (source == null) {
            stack[base].setError((short) 4);
            return false;
        }
        if (endRow > source.count - 1) {
            endRow = source.count - 1;
            hadBlanks = true;
        }
        for (int ix = startRow; ix <= endRow; ix++) {
            SheetRow row = source.rows[ix];
            if (row != null) {
                int lastCol = endCol;
                if (lastCol > row.cellCount - 1) {
                    lastCol = row.cellCount - 1;
                    hadBlanks = true;
                }
                SheetCell[] cells = row.cells;
                for (int jx = startCol; jx <= lastCol; jx++) {
                    NumericValue value = cells[jx];
                    if (value != null) {
                        if (value.type == 4 && !includeErrors) {
                            stack[base].setError(value.errorCode());
                            return false;
                        }
                        aggregate.accumulateValue(engine.group, value);
                    } else {
                        hadBlanks = true;
                    }
                }
            } else {
                hadBlanks = true;
            }
        }
        return true;
    }

    /**
     * Adds the numbers of count arguments into an Accumulator and writes the result into
     * stack[base]. In references, only numbers count, unless the current sheet's textAsZero is set
     * and countFlags bit 0x1 is clear. Then text adds 0, and any other non-error value adds 1 or 0
     * by whether it is nonzero. Array elements add only numbers, and any error ends the call
     * through clearErrors.
     */
    void collectNumbers(Accumulator accum, int count, int base) {
        accum.reset();
        for (int ix = 0; ix < count; ix++) {
            Operand operand = stack[base + ix];
            if (((NumericValue) operand).type == 5) {
                if (operand.sheet == null) {
                    operand.setError((short) 4);
                    clearErrors(count, base);
                    return;
                }
                NumericValue value = operand.sheet.getCell(operand.firstRow, operand.firstCol);
                if (value != null) {
                    if (value.type == 1) {
                        accum.accumulate(value.value);
                    } else {
                        if (value.type == 4) {
                            operand.setError(value.errorCode());
                            clearErrors(count, base);
                            return;
                        }
                        if (sheet.textAsZero && (countFlags & 1) == 0) {
                            if (value.type == 2) {
                                accum.accumulate(0.0);
                            } else {
                                accum.accumulate(value.value != 0.0 ? 1.0 : 0.0);
                            }
                        }
                    }
                }
            } else if (((NumericValue) operand).type == 6) {
                if (!collectSheetNumbers(accum, operand.sheet, operand.firstRow, operand.firstCol, operand.lastRow, operand.lastCol, base)) {
                    clearErrors(count, base);
                    return;
                }
            } else {
                if (((NumericValue) operand).type == 7) {
                    for (int ix2 = 0; ix2 < operand.ranges.size(); ix2++) {
                        RefRange refRange = operand.ranges.get(ix2);
                        if (!collectSheetNumbers(accum, ((ExtRangeRef) operand.ranges).sheet, refRange.firstRow, refRange.firstCol, refRange.lastRow, refRange.lastCol, base)) {
                            clearErrors(count, base);
                            return;
                        }
                    }
                    continue;
                }
                if (((NumericValue) operand).type == 1) {
                    accum.accumulate(((NumericValue) operand).value);
                } else {
                    if (((NumericValue) operand).type == 8) {
                        for (int sheetIndex = operand.firstSheet; sheetIndex <= operand.lastSheet; sheetIndex++) {
                            if (!collectSheetNumbers(accum, operand.book.sheets[sheetIndex], operand.firstRow, operand.firstCol, operand.lastRow, operand.lastCol, base)) {
                                clearErrors(count, base);
                                return;
                            }
                        }
                        continue;
                    }
                    if (((NumericValue) operand).type == 9 || ((NumericValue) operand).type == 10) {
                        ArrayConstant arrayConst = ((NumericValue) operand).type == 9 ? operand.arrayConstant : operand.array;
                        int rows = arrayConst.rows();
                        int cols = arrayConst.cols();
                        for (int ix2 = 0; ix2 < rows; ix2++) {
                            NumericValue[] row = arrayConst.row(ix2);
                            for (int col = 0; col < cols; col++) {
                                NumericValue value = row[col];
                                if (value.type == 1) {
                                    accum.accumulate(value.value);
                                } else if (value.type == 4) {
                                    operand.setError(value.errorCode());
                                    clearErrors(count, base);
                                    return;
                                }
                            }
                        }
                        continue;
                    }
                    // A direct scalar that does not convert, and carries no error of its own, gets
                    // error 3.
                    if (!operand.toNumber(this)) {
                        if (((NumericValue) operand).type != 4) {
                            operand.setError((short) 3);
                        }
                        clearErrors(count, base);
                        return;
                    }
                    accum.accumulate(((NumericValue) operand).value);
                }
            }
        }
        accum.emitResult(stack[base]);
    }

    /**
     * Block walk for collectNumbers, with the same clipping as collectSheetRange but without
     * setting hadBlanks. The first error cell goes to stack[base] and ends the walk with false.
     * textAsZero is read from the sheet being calculated, not from source.
     */
    boolean collectSheetNumbers(Accumulator accum, SheetImpl source, int startRow, int startCol, int endRow, int endCol, int base) {
        if (source == null) {
            stack[base].setError((short) 4);
            return false;
        }
        if (endRow > source.count - 1) {
            endRow = source.count - 1;
        }
        for (int ix = startRow; ix <= endRow; ix++) {
            SheetRow row = ix < source.count ? source.rows[ix] : null;
            if (row != null) {
                int lastCol = endCol;
                if (lastCol > row.cellCount - 1) {
                    lastCol = row.cellCount - 1;
                }
                for (int jx = startCol; jx <= lastCol; jx++) {
                    NumericValue cell = jx < row.cellCount ? row.cells[jx] : null;
                    if (cell != null) {
                        if (cell.type == 1) {
                            accum.accumulate(cell.value);
                        } else {
                            if (cell.type == 4) {
                                stack[base].setError(cell.errorCode());
                                return false;
                            }
                            if (sheet.textAsZero && (countFlags & 1) == 0) {
                                if (cell.type == 2) {
                                    accum.accumulate(0.0);
                                } else {
                                    accum.accumulate(cell.value != 0.0 ? 1.0 : 0.0);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Replaces the top number with e raised to it. An overflow to infinity, as for exp(710), gives
     * error 6.
     */
    public final void expValue() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null) {
            if (Double.isInfinite(valA.value = Math.exp(valA.value)))
                valA.setError((short) 6);
        }
    }
    /**
     * Called at end of calc to return FormulaEvaluator to an empty state.
     */
    void resetState() {
        book = null;
        sheet = null;
        nextDirtyCell = null;
        currentCell = null;
        subExpr = null;
        expr = null;
        recalcBook = null;
        formulaCache.clear();
    }

    /**
     * Same pattern as compareEqual, with the test compare >= 0.
     */
    public final void compareGreaterEqual() {
        boolean greaterEqual;

        if (checkTop()) {
            NumericValue result = top;
            greaterEqual = top.compare(top.next, this) >= 0;
            result.type = 3;
            result.value = (greaterEqual) ? 1.0 : 0.0;
        }
    }

    /**
     * Pops the right operand, checks both operands for numbers, and returns the left one as the
     * result slot; the right one stays readable through left.next. On failure it returns null with
     * top holding the outcome. The right operand's state is copied down only when the left one
     * converted, so when both fail the left one's state stands.
     */
    public final Operand popNumber() {
        Operand right = top;
        if (((NumericValue) right).type != 1 && !right.toNumber(this)) {
            if ((top = right.prev).toNumber(this)) {
                top.assign(right);
            }
            return null;
        }
        Operand left = top = right.prev;
        if (((NumericValue) left).type != 1 && !left.toNumber(this)) {
            return null;
        }
        return left;
    }

    /**
     * Text version of popNumber: it uses type 2 and toText, with the same order of failure
     * handling.
     */
    public final Operand popString() {
        Operand right = top;
        if (((NumericValue) right).type != 2 && !right.toText(this)) {
            if ((top = right.prev).toText(this)) {
                top.assign(right);
            }
            return null;
        }
        Operand left = top = right.prev;
        if (((NumericValue) left).type != 2 && !left.toText(this)) {
            return null;
        }
        return left;
    }

    /**
     * Picks one cell of a block by intersecting it with the base cell, and pushes that cell's
     * value through pushValueAt. A single-column block takes the base row, a single-row block the
     * base column, and a one-cell block its only cell. For example, rows 2 to 9 of column 4 with
     * baseRow 5 push (5, 4), while baseRow 12 gives error 3.
     */
    public void collectSheetRangeRef(SheetImpl target, int firstRow, int firstCol, int lastRow, int lastCol)
        throws InterruptedException {
        int relRow = baseRow;
        int relCol = baseCol;

        // With formula flag 0x0008, the position is shifted by the current cell's distance from
        // the base cell: rows 2 to 9, currentCell.row 10 and baseRow 8 give row 4. A position
        // outside the block then gives error 7.
        if (currentCell != null && ((currentCell.formula.flags & 0x0008) != 0 || 0 != 0)) {
            relRow = firstRow == lastRow ? firstRow : firstRow + (currentCell.row - relRow);
            relCol = firstCol == lastCol ? firstCol : firstCol + (currentCell.col - relCol);
        } else if (firstCol == lastCol && relRow >= firstRow && relRow <= lastRow) {
            relCol = firstCol;
        } else if (firstRow == lastRow && relCol >= firstCol && relCol <= lastCol) {
            relRow = firstRow;
        } else if (firstRow == lastRow && firstCol == lastCol) {
            relRow = firstRow;
            relCol = firstCol;
        }
        if (relRow >= firstRow && relRow <= lastRow && relCol >= firstCol && relCol <= lastCol) {
            pushValueAt(target, relRow, relCol);
            return;
        }
        (top = top.next).setError((short) (currentCell != null && ((currentCell.formula.flags & 0x0008) != 0 || 0 != 0) ? 7 : 3));
    }

    /**
     * Same selection as collectSheetRangeRef, for a block on the sheet being calculated.
     */
    public final void evalLocalReference(int firstRow, int firstCol, int lastRow, int lastCol)
        throws InterruptedException {
        int relRow = baseRow;
        int relCol = baseCol;

        if (currentCell != null && ((currentCell.formula.flags & 0x0008) != 0 || 0 != 0)) {
            relRow = firstRow == lastRow ? firstRow : firstRow + (currentCell.row - relRow);
            relCol = firstCol == lastCol ? firstCol : firstCol + (currentCell.col - relCol);
        } else if (firstCol == lastCol && relRow >= firstRow && relRow <= lastRow) {
            relCol = firstCol;
        } else if (firstRow == lastRow && relCol >= firstCol && relCol <= lastCol) {
            relRow = firstRow;
        } else if (firstRow == lastRow && firstCol == lastCol) {
            relRow = firstRow;
            relCol = firstCol;
        }
        if (relRow >= firstRow && relRow <= lastRow && relCol >= firstCol && relCol <= lastCol) {
            pushValueAt(sheet, relRow, relCol);
            return;
        }
        (top = top.next).setError((short) (currentCell != null && ((currentCell.formula.flags & 0x0008) != 0 || 0 != 0) ? 7 : 3));
    }

    /**
     * Arguments are read from top's slot upward, so index 0 is the operand at top.
     */
    public Value getArgument(int index) {
        return stack[top.index + index];
    }

    public int getArgumentCount() {
        return argumentCount;
    }

    /**
     * Computes the current date-time serial once per epoch and caches it in
     * recalcBook.savedValueA, with cursorCol recording the epoch it belongs to. Every call in the
     * same epoch returns the same value.
     */
    double getCalcValue() {
        RecalcBook recalc;

        recalc = recalcBook;
        if (recalc.cursorCol != epoch) {
            recalc.dateScratch.setNow(engine.group);
            recalc.dateScratch.isValid();
            recalc.savedValueA = recalc.dateScratch.serial;
            recalc.cursorCol = epoch;
        }
        return recalc.savedValueA;
    }

    /**
     * Fetches a cell as a number for a token whose numeric operand is already at top, which is
     * checked first. Returns null when top is not a number, when the cell must be calculated
     * first, or when the cell holds an error or does not convert; in the error cases the failure
     * is written into top. Numbers, blanks and booleans return the cell itself, and an empty cell
     * returns blankValue.
     */
    public NumericValue getCell(int row, boolean rowIsRelative, int col, boolean colIsRelative) throws InterruptedException {
        if (((NumericValue) top).type != 1 && 0 == 0 && !top.toNumber(this)) {
            expr = expr.next;
            return null;
        }
        SheetCell cell = sheet.getCell(rowIsRelative ? row + baseRow & 0x3FFFFFFF : row, colIsRelative ? col + baseCol & 0x7FFF : col);
        // expr is advanced only after the cell is available. The frame saved by pushCell therefore
        // holds this token, which runs again once the dependency is calculated.
        if (trackDeps && !visitCell(cell, true)) {
            return null;
        }
        expr = expr.next;
        if (cell != null) {
            if (((NumericValue) cell).type != 1 && ((NumericValue) cell).type != 0 && ((NumericValue) cell).type != 3) {
                if (((NumericValue) cell).type == 2) {
                    // With textAsZero set, text reads as NumericValue.ZERO.
                    if (sheet.textAsZero) {
                        return NumericValue.ZERO;
                    }
                    // top.next serves as scratch space for the text-to-number conversion without
                    // being pushed.
                    Operand converted = top.next;
                    converted.assignFrom(cell);
                    if (converted.toNumber(this)) {
                        return converted;
                    }
                    top.assign(converted);
                    return null;
                }
                top.setError(((NumericValue) cell).type == 4 ? cell.errorCode() : (short) 3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * Same as getCell, with both coordinates taken relative to the base cell.
     */
    public NumericValue getCellAt(int row, int col) throws InterruptedException {
        if (((NumericValue) top).type != 1 && 0 == 0 && !top.toNumber(this)) {
            expr = expr.next;
            return null;
        }
        SheetCell cell = sheet.getCell(row + baseRow & 0x3FFFFFFF, col + baseCol & 0x7FFF);
        if (trackDeps && !visitCell(cell, true)) {
            return null;
        }
        expr = expr.next;
        if (cell != null) {
            if (((NumericValue) cell).type != 1 && ((NumericValue) cell).type != 0 && ((NumericValue) cell).type != 3) {
                if (((NumericValue) cell).type == 2) {
                    if (sheet.textAsZero) {
                        return NumericValue.ZERO;
                    }
                    Operand converted = top.next;
                    converted.assignFrom(cell);
                    if (converted.toNumber(this)) {
                        return converted;
                    }
                    top.assign(converted);
                    return null;
                }
                top.setError(((NumericValue) cell).type == 4 ? cell.errorCode() : (short) 3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * Converts the top operand to a number in place without popping it; null means it did not
     * convert.
     */
    public final Operand peekNumber() {
        Operand valA;

        valA = top;
        if (((NumericValue) valA).type != 1 && !valA.toNumber(this)) {
            return null;
        }
        return valA;
    }

    /**
     * The popped operand stays in the chain and is reused by the next push.
     */
    public final Operand popTop() {
        Operand operand;

        operand = top;
        top = operand.prev;
        return operand;
    }

    /**
     * Like getCell, but no numeric operand is expected on the stack. After the dependency check it
     * pushes a fresh slot of type 1, and any error is written into that slot. A suspension returns
     * null before anything is pushed.
     */
    public NumericValue resolveCell(int cellRow, boolean rowIsRelative, int cellCol, boolean colIsRelative) throws InterruptedException {
        SheetCell cell = sheet.getCell(rowIsRelative ? cellRow + baseRow & 0x3FFFFFFF : cellRow, colIsRelative ? cellCol + baseCol & 0x7FFF : cellCol);
        if (trackDeps && !visitCell(cell, true)) {
            return null;
        }
        ((NumericValue) (top = top.next)).type = 1;
        expr = expr.next;
        if (cell != null) {
            if (((NumericValue) cell).type != 1 && ((NumericValue) cell).type != 0 && ((NumericValue) cell).type != 3) {
                if (((NumericValue) cell).type == 2) {
                    if (sheet.textAsZero) {
                        return NumericValue.ZERO;
                    }
                    Operand converted = top.next;
                    converted.assignFrom(cell);
                    if (converted.toNumber(this)) {
                        return converted;
                    }
                    top.assign(converted);
                    return null;
                }
                top.setError(((NumericValue) cell).type == 4 ? cell.errorCode() : (short) 3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * Same as resolveCell, with both coordinates relative to the base cell.
     */
    public NumericValue resolveCellAt(int row, int col) throws InterruptedException {
        SheetCell cell = sheet.getCell(row + baseRow & 0x3FFFFFFF, col + baseCol & 0x7FFF);
        if (trackDeps && !visitCell(cell, true)) {
            return null;
        }
        ((NumericValue) (top = top.next)).type = 1;
        expr = expr.next;
        if (cell != null) {
            if (((NumericValue) cell).type != 1 && ((NumericValue) cell).type != 0 && ((NumericValue) cell).type != 3) {
                if (((NumericValue) cell).type == 2) {
                    if (sheet.textAsZero) {
                        return NumericValue.ZERO;
                    }
                    Operand converted = top.next;
                    converted.assignFrom(cell);
                    if (converted.toNumber(this)) {
                        return converted;
                    }
                    top.assign(converted);
                    return null;
                }
                top.setError(((NumericValue) cell).type == 4 ? cell.errorCode() : (short) 3);
                return null;
            }
            return cell;
        }
        return blankValue;
    }

    /**
     * Text version of peekNumber.
     */
    public final Operand peekString() {
        Operand valA;

        valA = top;
        if (((NumericValue) valA).type != 2 && !valA.toText(this)) {
            return null;
        }
        return valA;
    }

    /**
     * A second value cached per epoch, held in savedValueB and keyed by cursorRow.
     */
    double getCachedValue() {
        RecalcBook recalc;

        recalc = recalcBook;
        // computeSerial works on dateScratch as loaded by getCalcValue, so that call comes
        // first.
        if (recalc.cursorRow != epoch) {
            getCalcValue();
            recalc.dateScratch.computeSerial();
            recalc.savedValueB = recalc.dateScratch.serial;
            recalc.cursorRow = epoch;
        }
        return recalc.savedValueB;
    }

    /**
     * Grows the operand stack by half its size, at least to 50 entries above the top.
     */
    void backStop() {
        Operand[] newStore;
        int newSize;

        // For example, stackSize 100 grows to 150, or to 170 when top.index is 120.
        newSize = stackSize + stackSize / 2;
        if (top.index + 50 > newSize) {
            newSize = top.index + 50;
        }
        newStore = new Operand[newSize];
        System.arraycopy(stack, 0, newStore, 0, stackSize);
        Operand lastCell = newStore[stackSize - 1];
        for (int ix = stackSize; ix < newSize; ix++) {
            Operand walkCell = newStore[ix] = new Operand(this, engine.group);
            walkCell.index = (short) ix;
            if (ix > stackSize) {
                lastCell.next = walkCell;
            }
            walkCell.prev = lastCell;
            lastCell = walkCell;
        }
        // Joins the old last operand to the first new one; the loop has already linked the new
        // operands to each other and back to the old last.
        newStore[stackSize - 1].next = newStore[stackSize];
        stack = newStore;
        stackSize = newSize;
    }

    /**
     * Same pattern as compareEqual, with the test compare > 0.
     */
    public final void compareGreater() {
        boolean greater;

        if (checkTop()) {
            NumericValue result = top;
            greater = top.compare(top.next, this) > 0;
            result.type = 3;
            result.value = (greater) ? 1.0 : 0.0;
        }
    }

    /**
     * Intersects two references on the same sheet into the left operand, which becomes the result.
     * A one-cell intersection becomes a cell reference and a larger one a range reference.
     * Otherwise the first error of the two operands is kept, or error 1 is set when both were
     * ranges and error 3 when either was not.
     */
    public final void compareRanges() {
        Operand right = top;
        Operand left = top = right.prev;
        boolean bothRanges = left.getRange(firstRange) && right.getRange(secondRange);
        SheetImpl rangeSheet;
        if (bothRanges && (rangeSheet = left.sheet) == right.sheet && firstRange.intersect(secondRange)) {
            if (firstRange.firstRow == firstRange.lastRow && firstRange.firstCol == firstRange.lastCol) {
                left.setCellRef(rangeSheet, firstRange.firstRow, firstRange.firstCol);
                return;
            }
            left.setRangeRef(rangeSheet, firstRange);
        } else {
            propagateError(2);
            if (((NumericValue) left).type != 4) {
                left.setError((short) (bothRanges ? 1 : 3));
                return;
            }
        }
    }

    /**
     * Same pattern as compareEqual, with the test compare <= 0.
     */
    public final void compareLessEq() {
        boolean lessEqual;

        if (checkTop()) {
            NumericValue result = top;
            lessEqual = top.compare(top.next, this) <= 0;
            result.type = 3;
            result.value = (lessEqual) ? 1.0 : 0.0;
        }
    }

    /**
     * Natural logarithm in place; zero or negative input gives error 6.
     */
    public final void logValue() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null) {
            if (valA.value <= 0.0)
                valA.setError((short) 6);
            else
                valA.value = Math.log(valA.value);
        }
    }

    /**
     * Suspends the current cell and starts evaluating the given cell it depends on.
     */
    final void pushCell(CellNode cellNode, boolean discardResult) throws InterruptedException {
        // Frames are recycled through freeFrames, so deep dependency chains do not allocate on
        // every step.
        RangeFrame frame;

        frame = freeFrames;
        if (frame != null) {
            freeFrames = frame.next;
        } else {
            frame = new RangeFrame();
        }
        frame.savedCell = currentCell;
        frame.savedLevel = level;
        frame.savedChanged = changed;
        frame.cell = cellNode;
        frame.savedTasks = tasks;
        // The dependency starts with no named range frames; the saved ones come back in popFrame.
        tasks = null;
        frame.savedExpr = expr;
        frame.savedSubExpr = subExpr;
        frame.savedCheckingDeps = checkingDeps;
        frame.savedTrackDeps = trackDeps;
        frame.discardResult = discardResult;
        frame.next = frames;
        frames = frame;
        currentCell = cellNode;
        // Only prepares expr or subExpr for the new cell; runEvaluation does the work once the
        // caller has returned false up the chain.
        startCellStateFrame();
        if (top.index + 50 > stackSize) {
            backStop();
        }
    }

    /**
     * Same pattern as compareEqual, with the test compare < 0.
     */
    public final void compareLess() {
        boolean less;

        if (checkTop()) {
            NumericValue result = top;
            less = top.compare(top.next, this) < 0;
            result.type = 3;
            result.value = (less) ? 1.0 : 0.0;
        }
    }

    /**
     * Multiplies the left operand by the right one in place; an infinite product gives error 6.
     */
    public final void multiply() {
        Operand operand;

        operand = popNumber();
        if (operand != null) {
            ((NumericValue) operand).value *= ((NumericValue) operand.next).value;
            if (Double.isInfinite(((NumericValue) operand).value))
                operand.setError((short) 6);
        }
    }

    /**
     * Same pattern as compareEqual, with the test compare != 0.
     */
    public final void compareNotEqual() {
        boolean notEqual;

        if (checkTop()) {
            NumericValue result = top;
            notEqual = top.compare(top.next, this) != 0;
            result.type = 3;
            result.value = (notEqual) ? 1.0 : 0.0;
        }
    }

    /**
     * Divides the top number by 100, so 25 becomes 0.25.
     */
    public final void toPercent() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null) {
            valA.value /= 100.0;
        }
    }

    /**
     * Copies the first error among the top count operands onto the top operand.
     */
    void propagateError(int count) {
        Operand operand;

        // Checking starts at top and follows next links, so with count 2 it also sees an operand
        // just popped, which is still linked above top.
        operand = top;
        while (true) {
            if (((NumericValue) operand).type == 4) {
                top.setError(operand.errorCode());
                return;
            }
            if (--count <= 0) {
                return;
            }
            operand = operand.next;
        }
    }

    /**
     * Walks from stack[base + count - 1] down to stack[base]. Once an error is seen, its code is
     * written into that slot and each lower one, and a lower error replaces it. With count 3 and
     * an error only in stack[base + 1], slots base + 1 and base get that error, so stack[base]
     * ends with the first error in argument order.
     */
    void clearErrors(int count, int base) {
        short error;
        NumericValue operand;

        error = 0;
        while (count-- > 0) {
            operand = stack[base + count];
            if (operand.type == 4) {
                error = operand.errorCode();
            }
            if (error != 0) {
                operand.setError(error);
            }
        }
    }

    /**
     * Sets top to the first error among the top count operands, or to the given error when none of
     * them has one.
     */
    void setErrorAt(int count, short error) {
        propagateError(count);
        if (((NumericValue) top).type != 4 && 0 == 0) {
            top.setError(error);
        }
    }

    /**
     * Finishes the innermost named range. Its result at top is stored in the range's value and
     * stamped with this level and epoch, so later references in the same epoch reuse it. Then the
     * expression that referenced the range resumes, carrying the higher of the two levels.
     */
    void popSubTask() {
        TaskFrame head;
        NamedRange fieldRange;

        head = tasks;
        tasks = head.next;
        fieldRange = head.range;
        fieldRange.setCalculating(false);
        if (fieldRange.value != null) {
            ((Operand) fieldRange.value).assign(top);
            fieldRange.setLevel((char) level);
            fieldRange.setEpoch((char) epoch);
        }
        expr = head.savedExpr;
        trackDeps = head.savedTrackDeps;
        subExpr = head.savedSubExpr;
        checkingDeps = head.savedCheckingDeps;
        if (head.savedLevel > level) {
            level = head.savedLevel;
        }
        book = (sheet = head.savedSheet).book;
        // In checking mode the referencing expression expects no operand, so the result the
        // definition pushed is dropped.
        if (!checkingDeps) {
            if (head.resolveResult) {
                top.resolve(this);
            }
        } else {
            top = top.prev;
        }
        // The frame goes back to the free list for reuse by pushTask.
        head.next = freeTasks;
        freeTasks = head;
    }

    /**
     * Finishes the current cell and resumes the cell that depended on it.
     */
    final void popFrame() throws InterruptedException {
        RangeFrame bp = frames;
        int pr;

        // Keeps recalcDirtyCells from taking this cell again as its next dirty cell.
        if (currentCell == nextDirtyCell) {
            nextDirtyCell = currentCell.next;
        }
        // The cell leaves the list for its current priority bits and joins list 2 when its level
        // is 2 or more, otherwise list 1. In pass 2 the list keeps its order, so that each
        // iteration calculates a circular chain in the same order.
        if (minPriority < 2) {
            recalcBook.lists[((SheetCell) currentCell).flags & 3].remove(currentCell);
            pr = (level >= 2) ? 2 : 1;
            // When the finished cell lands in the waiting cell's list, it is inserted just before
            // that cell so the dependency comes first. For example, a level of 3 puts it in list
            // 2, before its reader if the reader is also in list 2.
            if (pr == (((SheetCell) bp.savedCell).flags & 3)) {
                recalcBook.lists[pr].insertBefore(bp.savedCell, currentCell);
            } else {
                recalcBook.lists[pr].append(currentCell);
            }
        }
        frames = bp.next;
        expr = bp.savedExpr;
        subExpr = bp.savedSubExpr;
        tasks = bp.savedTasks;
        currentCell = bp.savedCell;
        if (bp.savedChanged) {
            changed = true;
        }
        // checkingDeps still describes the finished cell here; it is restored below. With
        // discardResult clear, the finished cell's value becomes the operand the waiting token
        // asked for: an evaluated result is already at top, and a cell that was only checked has
        // its stored value pushed. With discardResult set, an evaluated result is dropped.
        if (bp.discardResult) {
            if (!checkingDeps) {
                top = top.prev;
            }
        } else if (checkingDeps) {
            NumericValue result = bp.cell;
            if ((((NumericValue) (top = top.next)).type = result.type) != 2) {
                ((NumericValue) top).value = result.value;
            } else {
                top.assignFrom(result);
            }
        }
        checkingDeps = bp.savedCheckingDeps;
        trackDeps = bp.savedTrackDeps;
        // The waiting cell's level becomes at least the level of the cell it read.
        if (bp.savedLevel > level) {
            level = bp.savedLevel;
        }
        baseRow = currentCell.row;
        baseCol = currentCell.col;
        book = (sheet = ((SheetCell) currentCell).sheet).book;
        if (bp.rangeSheet != null) {
            // resume the range walk that was interrupted by this cell
            while (walkRange(bp.rangeSheet, bp.rangeRow, bp.rangeCol, bp.rangeStartRow, bp.rangeStartCol, bp.rangeEndRow, bp.rangeEndCol, bp.rangePartial) && ++bp.sheetIndex <= bp.lastSheet) {
                bp.rangeSheet = bp.rangeSheet.book.sheets[bp.sheetIndex];
                bp.rangeRow = bp.rangeStartRow;
                bp.rangeCol = bp.rangeStartCol;
                bp.rangePartial = false;
            }
            // suspended again, the walk goes on over the same sheets in the new frame
            if (frames != bp.next) {
                frames.sheetIndex = bp.sheetIndex;
                frames.lastSheet = bp.lastSheet;
            }
            // Cleared so that a recycled frame does not resume a finished walk.
            bp.rangeSheet = null;
        }
        bp.next = freeFrames;
        freeFrames = bp;
    }

    /**
     * Raises the left operand to the power of the right one, in place. 0 ^ 0 gives error 6. A
     * result that overflows gives error 2 for a zero base, as with 0 ^ -1, and error 6 otherwise.
     */
    public final void power() {
        Operand valA;
        double d0;
        double d1;

        valA = popNumber();
        if (valA != null) {
            try {
                d0 = ((NumericValue) valA).value;
                d1 = ((NumericValue) valA.next).value;
                if (d0 != 0.0 || d1 != 0.0) {
                    if (d0 < 0.0 && d1 < 1.0 && d1 > 0.0) {
                        // a negative base is only allowed for odd roots
                        double d3 = 1.0 / d1;
                        int id3 = (int) d3;
                        // The exponent must be the reciprocal of an odd integer. For -8 ^ (1/3),
                        // 1/d1 rounds to 3, which is odd, so the result is -(8 ^ (1/3)) = -2. For
                        // -4 ^ 0.5 it is 2, which is even, giving error 6.
                        if (Math.abs(d3 - id3) < 1e-15 * id3 && (id3 & 0x0001) == 0x0001) {
                            ((NumericValue) valA).value = -Math.pow(-d0, d1);
                            return;
                        }
                        valA.setError((short) 6);
                        return;
                    }
                    if (Double.isInfinite(((NumericValue) valA).value = Math.pow(d0, d1)))
                        valA.setError((short) (d0 == 0.0 ? 2 : 6));
                    return;
                }
                valA.setError((short) 6);
                return;
            } catch (ArithmeticException e) {
                valA.setError((short) 6);
                return;
            }
        }
    }

    /**
     * Pushes a block on the current sheet and, when tracking, walks it for dependencies. A
     * suspension is resumed from the walk position saved in the frame.
     */
    void pushRange(int startRow, int startCol, int endRow, int endCol) throws InterruptedException {
        (top = top.next).setArea(sheet, startRow, startCol, endRow, endCol);
        if (trackDeps) {
            walkRange(sheet, startRow, startCol, startRow, startCol, endRow, endCol, false);
        }
    }

    /**
     * Same as pushRange, for a block on the given sheet.
     */
    void pushSheetRange(SheetImpl target, int startRow, int startCol, int endRow, int endCol) throws InterruptedException {
        (top = top.next).setArea(target, startRow, startCol, endRow, endCol);
        if (trackDeps) {
            walkRange(target, startRow, startCol, startRow, startCol, endRow, endCol, false);
        }
    }

    /**
     * Pushes a block spanning several sheets. When tracking, each sheet is walked in turn, and a
     * suspension records the sheet index and lastSheet in the new frame, as recalcBook does.
     */
    void pushBookRange(BookImpl targetBook, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol) throws InterruptedException {
        (top = top.next).setBookArea(targetBook, firstSheet, startRow, startCol, lastSheet, endRow, endCol);
        if (trackDeps) {
            for (int ix = firstSheet; ix <= lastSheet; ix++) {
                if (!walkRange(targetBook.sheets[ix], startRow, startCol, startRow, startCol, endRow, endCol, false)) {
                    frames.sheetIndex = ix;
                    frames.lastSheet = lastSheet;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Pushes a reference to one cell, with the relative parts resolved against the base cell.
     */
    public void recalcRelative(int rangeRow, boolean rowIsRelative, int rangeCol, boolean colIsRelative) throws InterruptedException {
        pushCellRef(sheet, rowIsRelative ? rangeRow + baseRow & 0x3FFFFFFF : rangeRow, colIsRelative ? rangeCol + baseCol & 0x7FFF : rangeCol);
    }

    /**
     * Pushes a reference operand rather than the value. When tracking, the cell is visited with
     * its result discarded, because the reference is already on the stack.
     */
    public void pushCellRef(SheetImpl target, int cellRow, int cellCol) throws InterruptedException {
        (top = top.next).setCellRef(target, cellRow, cellCol);
        if (trackDeps) {
            visitCell(target.getCell(cellRow, cellCol), true);
        }
    }

    /**
     * Pushes the value of a cell whose address may be partly relative to the base cell.
     */
    public void pushRelativeCell(int row, boolean rowIsRelative, int col, boolean colIsRelative) throws InterruptedException {
        pushValueAt(sheet, rowIsRelative ? row + baseRow & 0x3FFFFFFF : row, colIsRelative ? col + baseCol & 0x7FFF : col);
    }

    /**
     * Pushes a copy of a cell's value, or a blank of type 0 with value 0 for an empty cell. When
     * tracking suspends for the cell, nothing is pushed here. visitCell was told to keep the
     * result, so popFrame leaves the calculated value at top instead.
     */
    public void pushValueAt(SheetImpl target, int row, int col)
        throws InterruptedException {
        SheetCell cell;

        cell = target.getCell(row, col);
        if (!trackDeps || visitCell(cell, false)) {
            if (cell != null) {
                // Non-text values need only type and value; text needs assignFrom to copy its
                // buffer.
                if ((((NumericValue) (top = top.next)).type = ((NumericValue) cell).type) != 2) {
                    ((NumericValue) top).value = ((NumericValue) cell).value;
                    return;
                }
                top.assignFrom(cell);
                return;
            }
            NumericValue blank = top = top.next;
            blank.type = 0;
            blank.value = 0.0;
        }
    }

    /**
     * Pushes the value at row and col, both taken as offsets from the base cell.
     */
    public void pushAbsolute(int row, int col) throws InterruptedException {
        pushValueAt(sheet, row + baseRow & 0x3FFFFFFF, col + baseCol & 0x7FFF);
    }

    /**
     * Pushes the next pseudo-random number of a Park-Miller generator.
     */
    public final void nextRandom() {
        int k;
        double a;

        // Schrage's split of the seed by 127773 and 2836 keeps 16807 * seed mod Integer.MAX_VALUE
        // within int range; a negative intermediate is corrected by adding Integer.MAX_VALUE.
        k = randomSeed / 127773;
        randomSeed = 16807 * (randomSeed - k * 127773) - k * 2836;
        if (randomSeed < 0) {
            randomSeed += Integer.MAX_VALUE;
        }
        NumericValue result = top = top.next;
        // The seed stays between 1 and Integer.MAX_VALUE - 1, so this product is a fraction
        // between 0 and 1.
        a = 4.656612875245797e-10 * randomSeed;
        result.type = 1;
        result.value = a;
    }

    /**
     * Replaces two references on one sheet with the smallest block that covers both, held in the
     * left operand. When tracking, that whole block is walked for dependencies, including the
     * cells between the two. Otherwise the first error of the two is kept, or error 3 is set.
     */
    public final void compareRangeValues() throws InterruptedException {
        Operand right = top;
        Operand left = top = right.prev;
        if (left.getRange(firstRange) && right.getRange(secondRange) && left.sheet == right.sheet) {
            firstRange.union(firstRange, secondRange);
            left.setRangeRef(left.sheet, firstRange);
            if (trackDeps) {
                walkRange(left.sheet, firstRange.firstRow, firstRange.firstCol, firstRange.firstRow, firstRange.firstCol, firstRange.lastRow, firstRange.lastCol, false);
            }
        } else {
            propagateError(2);
            if (((NumericValue) left).type != 4) {
                left.setError((short) 3);
                return;
            }
        }
    }

    /**
     * The setReturnValue overloads write a function result into the operand at top without moving
     * top.
     */
    public void setReturnValue(double value) {
        NumericValue retValue = top;

        retValue.type = 1;
        retValue.value = value;
    }

    public void setReturnValue(String ekValue) {
        top.setText(ekValue);
    }

    /**
     * Allocates a text buffer of the builder's length at top and copies the characters into it.
     */
    public void setReturnValue(StringBuffer ekValue) {
        int len = ekValue.length();
        ekValue.getChars(0, len, ((TextBuffer) top.newText(len)).chars, 0);
    }

    public void setReturnValue(short error) {
        top.setError(error);
    }

    public void setReturnValue(boolean ekValue) {
        NumericValue retValue = top;

        retValue.type = 3;
        retValue.value = (ekValue) ? 1.0 : 0.0;
    }

    /**
     * Zero stays zero; any other number becomes 1 or -1.
     */
    public final void signValue() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null && valA.value != 0.0) {
            valA.value = valA.value > 0.0 ? 1.0 : -1.0;
        }
    }

    /**
     * Square root in place; negative input gives error 6.
     */
    public final void sqrtValue() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null) {
            if (valA.value < 0.0)
                valA.setError((short) 6);
            else
                valA.value = Math.sqrt(valA.value);
        }
    }

    /**
     * Pushes the value of a named range, evaluating its definition first when
     * it was not calculated in this epoch.
     */
    final void pushTask(NamedRange range, SheetImpl targetSheet, boolean resolveResult) {
        // Already calculated in this epoch: the stored value is reused, pushed only outside
        // checking mode, and the range's level is carried over.
        if (range.getEpoch() >= epoch) {
            if (!checkingDeps) {
                (top = top.next).assign((Operand) range.value);
            }
            if (range.getLevel() > level) {
                level = range.getLevel();
                return;
            }
        } else {
            range.setCalculating(true);
            TaskFrame task = freeTasks;
            if (task != null) {
                freeTasks = task.next;
            } else {
                task = new TaskFrame();
            }
            task.range = range;
            task.resolveResult = resolveResult;
            task.savedExpr = expr;
            task.savedSubExpr = subExpr;
            task.savedCheckingDeps = checkingDeps;
            task.savedTrackDeps = trackDeps;
            task.savedLevel = level;
            task.savedSheet = sheet;
            // The definition is evaluated at the range's own level: defaultLevel when it has none,
            // and the epoch when formula bit 0x0001 is set. popSubTask later keeps the higher of
            // this level and the saved one.
            level = range.getLevel();
            if (level == 65535) {
                range.setLevel(level = defaultLevel);
            }
            FormulaRef formulaRef = (FormulaRef) range.formula;
            if ((formulaRef.flags & 0x0001) != 0) {
                level = epoch;
            }
            sheet = targetSheet;
            book = targetSheet.book;
            expr = formulaRef.firstToken;
            subExpr = null;
            checkingDeps = false;
            // The definition's dependencies are tracked only during a recalculation; runEvaluation
            // or evaluateFormula then runs expr and calls popSubTask.
            trackDeps = inRecalc;
            task.next = tasks;
            tasks = task;
            if (top.index + 50 > stackSize) {
                backStop();
            }
        }
    }

    /**
     * Sets up a cell pushed by pushCell in the same way recalcDirtyCells sets up a dirty cell, but
     * it only stores expr or subExpr for runEvaluation to run. When only dependencies are checked,
     * trackDeps is left as it was.
     */
    final void startCellStateFrame() throws InterruptedException {
        ((SheetCell) currentCell).flags |= 0xffff8000;
        changed = (((SheetCell) currentCell).flags & 0x4000) != 0;
        level = ((SheetCell) currentCell).level;
        baseRow = currentCell.row;
        baseCol = currentCell.col;
        book = (sheet = ((SheetCell) currentCell).sheet).book;
        FormulaRef formulaRef = currentCell.formula;

        if ((formulaRef.flags & 0x6001) == 0) {
            if (level != 65535) {
                subExpr = formulaRef.firstToken;
                expr = null;
                checkingDeps = true;
                return;
            }
            ((SheetCell) currentCell).level = (char) (level = defaultLevel);
            expr = formulaRef.firstToken;
            subExpr = null;
            checkingDeps = false;
            trackDeps = true;
            return;
        }
        if (level == 65535) {
            ((SheetCell) currentCell).level = (char) (level = defaultLevel);
        }
        if ((formulaRef.flags & 0x0001) != 0) {
            level = epoch;
        }
        expr = formulaRef.firstToken;
        subExpr = null;
        checkingDeps = false;
        trackDeps = true;
    }

    /**
     * Subtracts the right operand from the left one in place; an infinite difference gives error
     * 6.
     */
    public final void subtract() {
        Operand operand;

        operand = popNumber();
        if (operand != null) {
            ((NumericValue) operand).value -= ((NumericValue) operand.next).value;
            if (Double.isInfinite(((NumericValue) operand).value))
                operand.setError((short) 6);
        }
    }

    /**
     * Negates the top number in place.
     */
    public final void negateValue() {
        NumericValue valA;

        valA = peekNumber();
        if (valA != null) {
            valA.value = -valA.value;
        }
    }

    /**
     * Pops a reference; when it yields a list of ranges, that list is stored into the left operand
     * as the result. Otherwise the first error of the two is kept, or error 3 is set.
     */
    public final void matchIndexed() {
        Operand right = top;
        Operand left = top = right.prev;
        if (right.getRangeList(rangeList)) {
            left.setRangeList(rangeList);
            return;
        }
        propagateError(2);
        if (((NumericValue) left).type != 4) {
            left.setError((short) 3);
        }
    }

    /**
     * Saved state of a cell whose evaluation waits for a cell it depends on,
     * and the position of an interrupted range walk.
     */
    static final class RangeFrame {
        /**
         * The waiting cell; it and the saved fields below are restored by popFrame.
         */
        CellNode savedCell;

        int savedLevel;

        boolean savedChanged;

        boolean savedCheckingDeps;

        /**
         * The cell being calculated for the waiting one; popFrame pushes its stored value when it
         * was only checked.
         */
        SheetCell cell;

        TaskFrame savedTasks;

        Expr savedExpr;

        Expr savedSubExpr;

        boolean savedTrackDeps;

        /**
         * Copied from visitCell's resolve argument.
         */
        boolean discardResult;

        /**
         * Non-null only while a range walk is suspended. rangeRow and rangeCol give the cell to
         * resume at, and the start, end and partial fields give the rest of walkRange's arguments.
         */
        SheetImpl rangeSheet;

        int rangeRow;

        int rangeCol;

        int rangeStartRow;

        int rangeStartCol;

        int rangeEndRow;

        int rangeEndCol;

        boolean rangePartial;

        /**
         * The sheet of the suspended walk and the last sheet it must cover, used when a walk spans
         * several sheets.
         */
        int sheetIndex;

        int lastSheet;

        /**
         * Links the frame into either the active stack or the free list.
         */
        RangeFrame next;
    }

    /**
     * Saved state while the definition of a named range is evaluated.
     */
    static final class TaskFrame {
        /**
         * The named range whose definition is being evaluated.
         */
        NamedRange range;

        /**
         * When set, popSubTask resolves the result at top, unless the result is dropped in
         * checking mode.
         */
        boolean resolveResult;

        boolean savedTrackDeps;

        Expr savedExpr;

        Expr savedSubExpr;

        boolean savedCheckingDeps;

        int savedLevel;

        /**
         * Sheet to restore afterwards; pushTask leaves baseRow and baseCol unchanged, so they are
         * not saved.
         */
        SheetImpl savedSheet;

        TaskFrame next;
    }
}
