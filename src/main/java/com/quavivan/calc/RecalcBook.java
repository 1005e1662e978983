/*
 * Runs recalculation for a group of related books. recalcDirtyCells rescans every formula cell and
 * defined name, marks each one dirty or clean, and sorts formula cells into three lists by formula
 * flags. recalc then hands the lists to an evaluator one pass at a time: passes 0 and 1 run once,
 * and pass 2 repeats while circular references remain. version, lastRecalcVersion and recalcState
 * decide when a rescan or a recalculation is due, and calculating blocks reentry across
 * evaluateCell, evaluateSheetCell and recalc.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.BookImpl;
import com.quavivan.calc.CalcValue;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.SheetCell;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetRow;
import com.seldelor.util.DateFields;
import com.seldelor.util.Group;

public class RecalcBook extends BookGroup {
    /**
     * Below 2 forces recalcDirtyCells to rescan; the rescan sets it to 2, and addBooks or a
     * version of 32767 or more drop it to 0.
     */
    short recalcState;
    boolean fullRecalc;
    CalcEngine calcEngine;
    FormulaEvaluator engineCache;
    /**
     * Reentrancy guard: while it is set, evaluateCell returns null, and evaluateSheetCell and
     * recalc do nothing.
     */
    boolean calculating;
    /**
     * The version at the last completed recalc; recalc returns early when it equals version and
     * recalcState is at least 2. A rescan also uses it as the threshold above which levels count
     * as changed.
     */
    int lastRecalcVersion;
    short iterationPass;
    CellList zeroList;
    CellList oneList;
    CellList twoList;
    /**
     * The cell an interrupted pass resumes from; null means the current pass starts at its list
     * head.
     */
    CellNode pendingCell;
    int iterationCount;
    boolean hasCircularRefs;
    int cursorCol;
    int cursorRow;
    double savedValueA;
    double savedValueB;
    DateFields dateScratch;
    CellList[] lists = new CellList[3];
    /**
     * Shared operand holding error 5, given as the value of every defined name without a formula;
     * it is created on first need.
     */
    static Operand engine;

    public RecalcBook(BookImpl book) {
        super(book);

        lists[0] = zeroList = new CellList(0);
        lists[1] = oneList = new CellList(1);
        lists[2] = twoList = new CellList(2);

        dateScratch = new DateFields();
        lastRecalcVersion = 0;
        // A book already tied to related books is marked for a full rescan.
        if (book.relatedBooks != null) {
            book.needsFullRecalc = true;
        }
    }

    /**
     * Appends the books of newBook's group after this group's books; for example, 2 existing and 3
     * new books give an array of 5, with the new ones at indexes 2 to 4. Every book is marked for
     * a full rescan and the new ones are pointed at this group. recalcState and lastRecalcVersion
     * are zeroed so the next recalc rescans, and version is bumped once unless a recalc was
     * already pending.
     */
    public void addBooks(BookImpl newBook) {
        BookImpl[] newArray = ((RecalcBook) newBook.relatedBooks).books;
        int i = super.books.length;
        BookImpl[] combined = new BookImpl[i + newArray.length];

        System.arraycopy(super.books, 0, combined, 0, super.books.length);

        for (i = 0; i < super.books.length; ++i) {
            combined[i].needsFullRecalc = true;
        }

        for (i = 0; i < newArray.length; ++i) {
            newBook = newArray[i];
            combined[super.books.length + i] = newBook;
            newBook.relatedBooks = this;
            newBook.needsFullRecalc = true;
        }

        super.books = combined;
        recalcState = 0;
        lastRecalcVersion = 0;

        if (!super.recalcPending) {
            super.recalcPending = true;
            ++super.version;
        }

    }

    /**
     * Only acts after pass 0. It gives every pass-0 cell the 0xFFFF epoch that clean pass-0
     * cells get during the scan.
     */
    private void resetDirtyFlags() {
        if (iterationPass == 0) {
            CellNode node = zeroList.head;

            while (node != null) {
                node.epoch = (char) '\uffff';
                node = node.next;
            }

        }
    }

    /**
     * Evaluates one formula at a cell position outside the normal passes, after first bringing the
     * dirty scan up to date. Returns the evaluator's result operand, detached when asked, or null
     * when a calculation is already running. Any throwable marks the result with error 8.
     */
    public CalcValue evaluateCell(Formula formula, SheetImpl sheet, int row, int col, boolean detach) {
        Operand result = null;
        boolean hadError = false;

        if (!calculating) {
            calculating = true;

            try {
                calcEngine = (CalcEngine) super.books[0].getCalcEngine();
                // With fullRecalc false, recalcDirtyCells gets no group and never checks for
                // interruption.
                fullRecalc = false;
                recalcDirtyCells();
                if (engineCache == null) {
                    engineCache = calcEngine.allocEvaluator(this);
                }

                // The stack is reset to its head cell, and the slot above it receives the result.
                result = (engineCache.top = engineCache.baseOperand).next;
                engineCache.epoch = super.version;
                // Right after a rescan version is 2, so passes other than 2 use level 1; once
                // version has grown, or in pass 2, the level is version itself.
                engineCache.defaultLevel = super.version <= 2 && iterationPass != 2 ? 1 : super.version;
                engineCache.evaluateFormula((FormulaRef) formula, sheet, row, col);
                if (detach) {
                    result.detach(engineCache);
                }
            } catch (Throwable e) {
                result.setError((short) 8);
                hadError = true;
            } finally {
                if (engineCache != null) {
                    // After a failure the evaluator is only dropped and never passed back to
                    // releaseEvaluator; engineCache is cleared either way.
                    if (!hadError) {
                        calcEngine.releaseEvaluator(engineCache);
                    }

                    engineCache = null;
                }

                calcEngine = null;
                calculating = false;
            }
        }

        return result;
    }

    public void recalcDirtyCells() throws InterruptedException {
        // version is written into char epochs; at 32767 (Short.MAX_VALUE) a rescan is forced, and
        // the rescan sets version back to 2.
        if (super.version >= 32767) {
            recalcState = 0;
        }

        if (recalcState < 2) {
            // A rescan releases any kept evaluator, including one held by an interrupted recalc,
            // and discards its resume cell.
            if (engineCache != null) {
                calcEngine.releaseEvaluator(engineCache);
                engineCache = null;
            }

            cursorRow = -1;
            cursorCol = -1;
            super.baseLevel = super.baseLevel > lastRecalcVersion ? 1 : 0;
            pendingCell = null;
            // Per-row interruption checks happen only for a full recalculation.
            Group group = fullRecalc ? calcEngine.group : null;
            iterationPass = 0;
            zeroList.clear();
            oneList.clear();
            twoList.clear();
            // The scan rewrites the levels relative to 0 as it goes, so a scan that is interrupted
            // part-way is done again relative to 0.
            int lastVersion = lastRecalcVersion;
            lastRecalcVersion = 0;

            for (int j = 0; j < super.books.length; ++j) {
                BookImpl book = super.books[j];
                boolean needsFull = book.needsFullRecalc;
                // A value of -1 makes every char level (0 to 65535) compare greater, so all
                // cells count as changed.
                int bookVersion = needsFull ? -1 : lastVersion;
                int sheetCount = book.getSheetCount();

                for (int sheetIdx = 0; sheetIdx < sheetCount; ++sheetIdx) {
                    SheetImpl sheet = book.sheets[sheetIdx];
                    int rowCount = sheet.count;
                    SheetRow[] rows = sheet.rows;

                    for (int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
                        if (group != null) {
                            group.checkInterrupted();
                        }

                        SheetRow row = rows[rowIdx];
                        if (row != null) {
                            int colCount = row.cellCount;
                            SheetCell[] cells = row.cells;

                            for (int colIdx = 0; colIdx < colCount; ++colIdx) {
                                SheetCell cell = cells[colIdx];
                                if (cell != null) {
                                    // Cells whose flag bits 0x3000 equal 0x2000 are handled as
                                    // formula cells (CellNode); all others are plain cells.
                                    if ((cell.flags & 12288) == 8192) {
                                        CellNode node = (CellNode) cell;
                                        FormulaRef ref = node.formula;
                                        // A cell is dirty when its level is newer than bookVersion
                                        // or its formula has flag 2. For example, with lastVersion
                                        // 7 a level of 9 is dirty, and a level of 5 is clean
                                        // unless flag 2 is set.
                                        boolean dirty = (node.level > bookVersion || (ref.flags & 2) != 0);
                                        node.epoch = 0;
                                        node.level = (char) (dirty ? '\uffff' : 0);
                                        // Clears the two top flag bits, including 0x4000, which
                                        // recalc checks between iterations.
                                        node.flags = (short) (node.flags & 16383);
                                        // Formula flag bits 0x1F1 pick the list: with none set the
                                        // cell goes to list 0, otherwise bit 0 clear sends it to
                                        // list 1 and bit 0 set to list 2. For example, flags 0x10
                                        // go to list 1, 0x11 to list 2 and 0x02 to list 0.
                                        if ((ref.flags & 497) == 0) {
                                            if (!dirty) {
                                                node.epoch = (char) '\uffff';
                                            }

                                            zeroList.append(node);
                                        } else if ((ref.flags & 1) == 0) {
                                            oneList.append(node);
                                        } else {
                                            twoList.append(node);
                                        }
                                    } else {
                                        // Plain cells keep level 1 only when they changed
                                        // since bookVersion and the book is not being fully
                                        // rescanned.
                                        cell.level = (char) (!needsFull && cell.level > bookVersion ? 1 : 0);
                                    }
                                }
                            }
                        }
                    }
                }

                int nameCount = book.getDefinedNameCount();

                for (int nameIdx = 0; nameIdx < nameCount; ++nameIdx) {
                    NamedRange name = book.getDefinedName(nameIdx);
                    FormulaRef ref = (FormulaRef) name.formula;
                    // A name with no formula gets epoch 0xFFFF. It also shares one static
                    // operand that holds error 5, created on first use.
                    name.setEpoch(ref != null ? 0 : '\uffff');
                    // Names are dirty by the same rule as cells, but only when they have a
                    // formula.
                    boolean nameDirty = ref != null && (name.getLevel() > bookVersion || (ref.flags & 2) != 0);
                    name.setLevel(nameDirty ? '\uffff' : 0);
                    if (ref == null) {
                        if (engine == null) {
                            Operand op = new Operand(null, null);
                            op.setError((short) 5);
                            engine = op;
                        }

                        name.value = engine;
                    } else if ((ref.flags & 435) == 0) {
                        if (name.value == null) {
                            name.value = new Operand(null, null);
                        }
                    } else {
                        name.value = null;
                    }
                }

                // Cleared for each book as soon as that book is scanned; books not reached before
                // an interruption stay marked.
                book.needsFullRecalc = false;
            }

            lastRecalcVersion = 0;
            // A finished scan restarts version at 2 with lastRecalcVersion 0, so recalc's
            // early-return check still sees work to do.
            super.version = 2;
            recalcState = 2;
        }
    }

    /**
     * Evaluates one cell through the evaluator's startCell, with defaultLevel equal to version and
     * no rescan, and skips when a calculation is running. A failure gives the cell error 8 and
     * drops the evaluator without releasing it.
     */
    public void evaluateSheetCell(SheetImpl sheet, int row, int col) {
        if (!calculating) {
            calculating = true;
            boolean failed = false;
            CellNode cell = (CellNode) sheet.getCell(row, col);

            try {
                calcEngine = (CalcEngine) super.books[0].getCalcEngine();
                if (engineCache == null) {
                    engineCache = calcEngine.allocEvaluator(this);
                }

                engineCache.epoch = super.version;
                engineCache.defaultLevel = super.version;
                engineCache.startCell(cell);
            } catch (Throwable e) {
                cell.setError((short) 8);
                failed = true;
            } finally {
                if (engineCache != null) {
                    if (!failed) {
                        calcEngine.releaseEvaluator(engineCache);
                    }

                    engineCache = null;
                }

                calcEngine = null;
                calculating = false;
            }

        }
    }

    /**
     * Runs the scan and the passes only when the group changed since the last completed recalc or
     * a rescan is due, and never reentrantly. beginRecalc runs on every book, last first, with its
     * exceptions ignored. full sets the evaluator's checkInterrupt and turns on the scan's per-row
     * interrupt checks.
     */
    public void recalc(boolean full, boolean clean) throws InterruptedException {
        if (lastRecalcVersion != super.version || recalcState < 2) {
            if (!calculating) {
                boolean interrupted = false;
                boolean completed = false;
                boolean failed = false;

                try {
                    calculating = true;
                    calcEngine = (CalcEngine) super.books[0].getCalcEngine();
                    int i = super.books.length;

                    while (i-- > 0) {
                        try {
                            super.books[i].beginRecalc();
                        } catch (Throwable e) {
                        }
                    }

                    fullRecalc = full;
                    recalcDirtyCells();
                    if (super.structureChanged) {
                        // A structural change while in pass 2 sends the run back to pass 1,
                        // starting from its list head.
                        if (iterationPass > 1) {
                            iterationPass = 1;
                            pendingCell = null;
                        }

                        super.structureChanged = false;
                    }

                    // A saved pendingCell means an interrupted run resumes from that cell.
                    // Otherwise the iteration counters start fresh: pass 1, which finds a circular
                    // chain, is not one of the iterations that maxIterations counts.
                    if (pendingCell == null) {
                        iterationCount = 0;
                        hasCircularRefs = false;
                    }

                    if (engineCache == null) {
                        engineCache = calcEngine.allocEvaluator(this);
                    }

                    engineCache.checkInterrupt = full;

                    // Passes 0 and 1 run once; pass 2 repeats while circular references ask for another iteration.
                    while (true) {
                        engineCache.epoch = super.version;
                        if (pendingCell == null) {
                            pendingCell = lists[iterationPass].head;
                        }

                        engineCache.minPriority = iterationPass;
                        engineCache.defaultLevel = super.version <= 2 && iterationPass != 2 ? 1 : super.version;
                        engineCache.nextDirtyCell = pendingCell;

                        engineCache.recalcDirtyCells();

                        pendingCell = null;
                        if (iterationPass < 2) {
                            resetDirtyFlags();
                            ++iterationPass;
                            continue;
                        }

                        if (!hasCircularRefs) {
                            completed = true;
                            break;
                        }

                        // Each extra iteration bumps version; list-2 cells without flag 0x4000
                        // take the new version as their epoch, and the flagged ones keep their old
                        // epoch.
                        hasCircularRefs = false;
                        ++iterationCount;
                        ++super.version;

                        for (CellNode node = twoList.head; node != null; node = node.next) {
                            if ((node.flags & 16384) == 0) {
                                node.epoch = (char) super.version;
                            }
                        }
                    }
                }
                catch (InterruptedException e) {
                    interrupted = true;
                    throw e;
                } catch (Throwable e) {
                    // pendingCell, if still set, is the cell the current pass started from, and it
                    // gets error 8. The run still counts as completed, so lastRecalcVersion
                    // catches up and recalc does not run again until version changes.
                    if (pendingCell != null) {
                        pendingCell.setError((short) 8);
                        pendingCell = null;
                    }

                    failed = true;
                    completed = true;
                } finally {

                    // An interrupted run keeps engineCache and saves the evaluator's next dirty
                    // cell as the resume point; recalcPending is then set.
                    if (interrupted) {
                        pendingCell = engineCache != null ? engineCache.nextDirtyCell : null;
                    } else {
                        if (engineCache != null) {
                            if (!failed) {
                                calcEngine.releaseEvaluator(engineCache);
                            }

                            engineCache = null;
                        }

                        // Only a completed run records version, which lets the next call return
                        // early.
                        if (completed) {
                            lastRecalcVersion = super.version;
                        }
                    }

                    super.recalcPending = interrupted;
                    calcEngine = null;
                    calculating = false;
                    int i = super.books.length;

                    // endRecalc runs on every book even if another book throws, after this
                    // recalculation ended, so that a book's objects can evaluate their formulas.
                    // When clean is set, the modified flag is cleared.
                    while (i-- > 0) {
                        BookImpl book = super.books[i];

                        try {
                            book.endRecalc(interrupted);
                            if (clean) {
                                book.setModified(false);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }


            }
        }
    }

    /** Doubly linked list of formula cells; each cell keeps the list index in the low two flag bits. */
    static class CellList {
        CellNode head;
        CellNode tail;
        short listIndex;

        CellList(int listIndex) {
            this.listIndex = (short) listIndex;
        }

        /**
         * Sets the node's low flag bits to this list's index and links the node at the tail; on an
         * empty list it becomes both head and tail.
         */
        void append(CellNode node) {
            short index = listIndex;
            node.flags = (short) (node.flags & ~3 | index);

            if (tail == null) {
                tail = node;
                head = node;
                node.next = null;
                node.prev = null;
            } else {
                tail.next = node;
                node.prev = tail;
                node.next = null;
                tail = node;
            }
        }

        /**
         * Drops only head and tail; the nodes keep stale links and flag bits until append rewrites
         * them.
         */
        void clear() {
            tail = null;
            head = null;
        }

        /**
         * before must already be in this list; tail never changes, and a node inserted before the
         * head becomes the new head.
         */
        void insertBefore(CellNode before, CellNode node) {
            short index = listIndex;
            node.flags = (short) (node.flags & ~3 | index);

            CellNode previous = before.prev;
            before.prev = node;
            node.next = before;
            node.prev = previous;

            if (previous != null) {
                previous.next = node;
            } else {
                head = node;
            }
        }

        /**
         * node must be in this list; removing the only node leaves head and tail both null, and
         * the node's own links are cleared.
         */
        void remove(CellNode node) {
            if (head != node) {
                node.prev.next = node.next;
            } else {
                head = node.next;
            }

            if (tail != node) {
                node.next.prev = node.prev;
            } else {
                tail = node.prev;
            }

            node.prev = null;
            node.next = null;
        }
    }
}
