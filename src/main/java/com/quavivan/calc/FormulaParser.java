/*
 * Builds CalcEngine's token stream from formula text by recursive descent. parse resets
 * per-formula state. parseToken loads one token at a time into tokenType and side fields such as
 * valueHolder, cellRef, areaRef, defName, matchedOp and tokenState. parseLevel walks ten
 * precedence levels and calls evalToken for each operand, so operands reach the engine before the
 * operators that combine them. Book, sheet and offsets come from the inherited context and must be
 * set before parse. fail records the first error code in pendingError and throws.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRefChecker;
import com.f1j.spreadsheet.NamedRange;
import com.f1j.spreadsheet.RefRange;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.ArrayConstant;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.CharCell;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.KeywordWeights;
import com.seldelor.util.Locale;
import com.seldelor.util.NumberValue;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;
import com.seldelor.util.WeightTableBase;

class FormulaParser extends ParserContext
{
    // Lexer state
    TokenCursor input;
    WeightTableBase weightTable;
    TextBuffer textBuffer;
    boolean isArrayFormula;
    CalcEngine engine;

    /**
     * Class of the last operand or expression: 32 for references (the class requiresReference
     * demands), 64 for values, 96 for array constants, or a function's returnClass.
     */
    int resultClass;
    FormulaParser parentParser;

    // Matched keyword
    Function matchedOp;
    /**
     * Kind of the current token. Values 64 to 127 are banded variants that evalToken folds back.
     * 257 opens a group that 258 closes, 259 separates arguments, 260 is an operator held in
     * tokenState, 264 starts an array constant and 265 marks end of input.
     */
    short tokenType;
    Operator tokenState;

    // Sheet range for 3D refs
    int minSheet;
    /**
     * Inclusive range of a 3D prefix, ordered so minSheet never exceeds maxSheet; both are -2 for
     * a prefix that names only a book.
     */
    int maxSheet;

    // Name token state
    NamedRange defName;
    RefRange cellRef;
    CellRangeRef areaRef;
    ExternalLink externalLink;

    NumberValue valueHolder;
    /**
     * Ends a function argument only while nestDepth is nonzero; parse chooses it and the two array
     * separators per locale.
     */
    CharCell listSeparator;
    CharCell arrayColSeparator;
    CharCell arrayRowSeparator;
    BasicLocaleInfo localeInfo;
    OperatorTable operatorTable;
    CellRefChecker refResolver;

    /**
     * Argument class that applyCaseRule steers tokens toward: 32 or 64 at top level, and
     * getArgClass inside a call.
     */
    short prefixWeight;
    boolean quotePrefix;
    /**
     * Number of open function calls; parentheses zero it for their contents, so a list separator
     * there is not an argument break.
     */
    int nestDepth;
    boolean arrayMode;
    boolean hasPendingSign;
    /**
     * 0 outside array handling, 1 where an argument accepts arrays, 2 when nested below such a
     * point; saved and restored around operands.
     */
    int arrayState;
    boolean inArrayCtx;
    boolean allowCreate;
    /**
     * First specific error of the current parse; reset by parse and set once by fail.
     */
    short pendingError;
    // Next parser in the engine's free list
    FormulaParser nextFree;

    FormulaParser(CalcEngine calcEngine)
    {
        engine = calcEngine;

        cellRef = new RefRange();
        input = new TokenCursor(engine.group);
        weightTable = input.table;
        textBuffer = new TextBuffer();
        valueHolder = new NumberValue();
        refResolver = new CellRefChecker();
    }

    /**
     * Returns the first sheet whose name matches at the cursor and is followed by end of text or
     * ':', leaving the cursor after the name. Any other match is undone, so a sheet named Q1 does
     * not end the search on Q1X; null means no sheet fit.
     */
    Sheet findSheet(BookImpl bookImpl, TokenCursor cursor)
    {
        for(int i = 0; i < bookImpl.getSheetCount(); i++)
        {
            Sheet candidate = bookImpl.getSheet(i);
            int start = cursor.pos;

            if((candidate != null) && (cursor.matchString(candidate.getName())))
            {
                char c = cursor.pos < cursor.limit ? cursor.chars[cursor.pos] : '\0';

                switch(c)
                {
                case 0:
                case ':':
                    return candidate;

                default:
                    cursor.pos = start;
                }
            }
        }

        return null;
    }

    /**
     * Resolves prefix text to a book and sets minSheet and maxSheet. An optional bracketed book
     * name is looked up in engine.cache, then one sheet, or two joined by one character, is
     * matched, and a reversed range is swapped. With no sheet, the whole text is tried as a book
     * name only when nothing was consumed, and both bounds become -2. Returns null when any part
     * does not resolve.
     */
    BookImpl parseBookRef(TokenCursor cursor)
    {
        BookImpl targetBook = this.book;

        int start = cursor.pos;

        short weight = cursor.pos < cursor.limit ? cursor.weights[cursor.pos] : 0;

        // Optional "[book]" prefix
        if(weight == 91)
        {
            cursor.pos += 1;

            int end = cursor.indexOfWeight((short) 93);

            if(end < 0)
                return null;

            TokenCursor bookName = engine.group.allocateFromChars(cursor.chars, cursor.pos, end);

            targetBook = engine.cache.findBook(bookName);
            engine.group.release(bookName);

            if(targetBook == null)
                return null;

            cursor.pos = (end + 1);
        }

        Sheet firstSheet = findSheet(targetBook, cursor);

        if(firstSheet == null)
        {
            BookImpl namedBook;
            if((cursor.pos == start) && ((namedBook = engine.cache.findBook(cursor)) != null))
                this.maxSheet = (this.minSheet = -2);
            else
                namedBook = null;

            return namedBook;
        }

        Sheet lastSheet = firstSheet;

        if(cursor.pos < cursor.limit)
        {
            cursor.pos += 1;

            Sheet secondSheet = findSheet(targetBook, cursor);

            if(secondSheet == null)
                return null;

            lastSheet = secondSheet;
        }

        this.minSheet = (firstSheet.getSheetNumber());
        this.maxSheet = (lastSheet.getSheetNumber());

        int swap;
        if(this.minSheet > this.maxSheet)
        {
            swap = this.minSheet;
            this.minSheet = this.maxSheet;
            this.maxSheet = swap;
        }

        return targetBook;
    }

    /**
     * Moves a token in 64..95 to band 32..63 or 96..127 according to the argument context.
     * evalToken folds every band back to one case, while the banded value goes to the engine.
     * Outside array mode, token 68 becomes 100 under prefixWeight 96 and 36 under prefixWeight 32;
     * evalToken maps both to 36.
     */
    short applyCaseRule(Function function, short token)
    {
        if(token >= 64)
        {
            if(token < 96)
            {
                boolean bool = (token == 65) || (token == 66);

                if((this.arrayMode) || (this.isArrayFormula))
                {
                    if(((bool) && ((this.inArrayCtx) || ((this.prefixWeight == 96) && ((this.matchedOp.returnClass == 96) || (this.matchedOp.returnClass == 79))))) || ((!bool) && ((this.arrayState == 2) || (this.prefixWeight == 96) || ((token == 64) && (this.arrayState == 1)) || (this.hasPendingSign))))
                        token = (short) (token - -32);
                    else if((this.prefixWeight == 32) && (!(bool)) && ((this.arrayState == 0) && (token != 64) || (this.arrayState == 1)))
                        token = (short) (token - 32);
                }
                else if((this.prefixWeight == 96) && ((!bool) || (this.matchedOp.returnClass == 96)))
                    token = (short) (token - -32);
                else if((this.prefixWeight == 32) && ((!bool) || (this.matchedOp.returnClass == 32)))
                {
                    token = (short) (token - 32);
                    // Lowering 64 gives 32, which becomes 96 when the argument accepts arrays and
                    // 64 otherwise.
                    if(token == 32)
                        token = (short) (this.quotePrefix ? 96 : 64);
                }
                else if((token == 64) && (!bool) && (this.quotePrefix))
                    token = 96;
            }

        }

        return token;
    }

    int getBaseSheet()
    {
        return 0;
    }

    // Reads an optionally quoted book/sheet prefix ending in '!' and the reference or name after it
    boolean parseSheetPrefix()
    {
        boolean bool = false;

        int l = this.input.pos;

        TokenCursor cursor = this.input;

        int i = cursor.weights[cursor.pos] == 39 ? 1 : 0;

        if(i != 0)
            cursor.pos += 1;

        int j = i;

        this.textBuffer.clear();

        while(true)
        {
            cursor = this.input;
            short weight = cursor.pos < cursor.limit ? cursor.weights[(cursor.pos++)] : 0;

            // Inside quotes a doubled quote adds one quote character; a closing quote must be
            // followed directly by 33, otherwise the attempt fails.
            if((j != 0) && (weight == 39))
            {
                cursor = this.input;
                weight = cursor.pos < cursor.limit ? cursor.weights[(cursor.pos++)] : 0;

                if(weight == 39)
                {
                    TextBuffer text = this.textBuffer;
                    text.ensureCapacity(1);
                    text.chars[text.length++] = '\'';
                    continue;
                }

                if(weight != 33)
                    break;

                j = 0;
            }

            if(j == 0)
            {
                // The buffer becomes a temporary cursor for parseBookRef, and a reference is tried
                // before a name. For 'My Sheet'!B2 the buffer holds My Sheet and parseRef(true)
                // then reads B2.
                if(weight == 33)
                {
                    TokenCursor prefix = engine.group.allocateFrom(this.textBuffer);
                    BookImpl prefixBook = parseBookRef(prefix);

                    engine.group.release(prefix);

                    if(prefixBook != null)
                    {
                        this.areaRef = engine.getBookRange(prefixBook, this.minSheet, this.maxSheet, this.book);

                        bool = (parseRef(true)) || (parseName(prefixBook, this.areaRef.sheetRef));
                    }
                    break;
                }

                // Unquoted prefixes may hold only symbol-class weights or 46, 58, 91 and 93.
                if((!(this.weightTable.isSymbol(weight))) && (weight != 46) && (weight != 58) && (weight != 91) && (weight != 93))
                    break;
            }

            if(weight == 0)
                break;

            TextBuffer text = this.textBuffer;

            cursor = this.input;
            int k = cursor.pos + -1;
            char c1 = k >= 0 && k < cursor.limit ? cursor.chars[k] : '\0';

            text.ensureCapacity(1);
            text.chars[text.length++] = c1;
        }

        if(!bool)
            this.input.pos = l;

        return bool;
    }

    /**
     * Finds the first keyword whose first weight is not below the current one, then tries each
     * following keyword that shares that first weight. Stopping there relies on keywords being
     * ordered by first weight.
     */
    boolean matchOperator()
    {
        TokenCursor cursor = this.input;
        short s = cursor.pos < cursor.limit ? cursor.weights[cursor.pos] : 0;

        KeywordWeights[] keywords = this.operatorTable.keywords;
        Function[] functions = this.operatorTable.functions;

        for(int i = 0; i < keywords.length; i++)
        {
            if(s <= keywords[i].weights[0])
            {
                while(i < keywords.length)
                {
                    if(s != keywords[i].weights[0])
                        break;

                    if(matchKeyword(functions[i], keywords[i]))
                        return true;

                    i++;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Compares the rest of keyword with input from offset 1, because matchOperator already checked
     * offset 0. A following weight 40, even after spaces, makes the match a call: 66 for
     * variable-argument functions, 65 otherwise. The cursor moves only on success, past the
     * keyword and the spaces.
     */
    boolean matchKeyword(Function function, KeywordWeights keyword)
    {
        int i = 1;
        short s;

        while(true)
        {
            TokenCursor cursor = this.input;
            int j = i + cursor.pos;
            s = j >= 0 && j < cursor.limit ? cursor.weights[j] : 0;

            if(i == keyword.weights.length)
                break;

            if(keyword.weights[i] != s)
                return false;

            i++;
        }

        // True when a letter or digit follows, so the keyword only begins a longer word and the
        // constant forms below are refused.
        boolean bool = this.weightTable.isLetterOrDigit(s);

        while(this.input.isSpaceAt(i))
            i++;

        TokenCursor cursor = this.input;
        int k = i + cursor.pos;
        short t = k >= 0 && k < cursor.limit ? cursor.weights[k] : 0;

        if(t == 40)
        {
            this.matchedOp = function;
            this.tokenType = (function.variableArgs ? (short) 66 : 65);
            this.input.pos += i;
            return true;
        }

        // Keywords 34 and 35 without '(' become boolean constants
        if(!bool)
        {
            NumberValue number;
            if(function.id == 34)
            {
                number = this.valueHolder;
                number.type = 3;
                number.value = 1;
                this.tokenType = 29;
                this.input.pos += i;
                return true;
            }
            if(function.id == 35)
            {
                number = this.valueHolder;
                number.type = 3;
                number.value = 0;
                this.tokenType = 29;
                this.input.pos += i;
                return true;
            }
        }

        return false;
    }

    /**
     * Reads a name and resolves it as a defined name, scoped to the current sheet when nameScope
     * is null and to the prefix otherwise. Unscoped names give tokenType 67 and scoped ones 89. A
     * name followed by weight 40 is a call instead: an unscoped name is pushed and tokenType
     * becomes 34, while a scoped one returns false. The cursor moves past any name that resolves.
     */
    boolean parseName(BookImpl bookImpl, NameScope nameScope)
    {
        boolean bool = false;
        int i = 0;

        TokenCursor cursor = this.input;
        short weight = cursor.pos < cursor.limit ? cursor.weights[cursor.pos] : 0;

        // Names start with a letter, 95 or 92, continue with letters, digits, 95, 46, 92 or 63,
        // and stop at 255 weights.
        if((weight == 95) || (weight == 92) || (this.weightTable.isLetter(weight)))
            do
            {
                cursor = this.input;
                i++;
                int k1 = i + cursor.pos;
                weight = k1 >= 0 && k1 < cursor.limit ? cursor.weights[k1] : 0;
            }
            while((((this.weightTable.isLetterOrDigit(weight)) || (weight == 95) || (weight == 46) || (weight == 92) || (weight == 63))) && (i < 255));

        if(i != 0)
        {
            String name = new String(this.input.chars, this.input.pos, i);

            SheetImpl scopeSheet = this.sheet;

            // With a prefix, a single real sheet gives sheet scope; a sheet range or a book-only
            // prefix searches at book level through null.
            if(nameScope != null)
            {
                if((this.minSheet >= 0) && (this.minSheet == this.maxSheet))
                    scopeSheet = nameScope.book.sheets[this.minSheet];
                else
                    scopeSheet = null;
            }

            this.defName = bookImpl.findDefinedName(name, scopeSheet);

            if((this.defName == null) && (this.allowCreate))
                try
                {
                    Group group = bookImpl.getGroup();

                    bookImpl.defineName(null, null, 0, 0, name, null, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));

                    this.defName = bookImpl.findDefinedName(name, scopeSheet);
                }
                catch(F1Exception e)
                {
                }

            if(this.defName != null)
            {
                this.input.pos += i;
                if(nameScope != null)
                {
                    NamedRange found = this.defName;
                    // A name from another book is carried as an external name, so defName is
                    // cleared.
                    if(nameScope.book == this.book)
                        this.externalLink = null;
                    else
                    {
                        this.externalLink = nameScope.getExternalName(bookImpl.getGroup(), name, scopeSheet == null ? -1 : scopeSheet.getSheetNumber());

                        this.defName = null;
                    }
                    if(found.formula == null)
                        if((this.areaRef.startRow == -2) && (this.areaRef.endRow == -2));
                        else
                            this.areaRef = engine.getBookRange(nameScope.book, -2, -2, this.book);
                    this.tokenType = 89;
                }
                else
                {
                    this.tokenType = 67;
                }
                bool = true;
                cursor = this.input;
                while(cursor.pos < cursor.limit)
                {
                    char c1 = cursor.chars[cursor.pos];
                    if((c1 == ' ') || (c1 == '\t') || (c1 == '\r') || (c1 == '\n') || (c1 == '\u3000'));
                    else
                        break;
                    cursor.pos += 1;
                }
                cursor = this.input;
                int i1 = cursor.pos < cursor.limit ? cursor.weights[cursor.pos] : 0;

                if(i1 == 40)
                {
                    if(nameScope != null)
                        bool = false;
                    else if((this.matchedOp = Function.lookup(this.operatorTable, name, engine.group)) == null)
                    {
                        // An unknown function name uses entry 255 and is pushed as a name token;
                        // parseFunctionCall then skips the count limits and counts the name as one
                        // extra argument.
                        this.matchedOp = Function.byIndex[255];
                        emitReference(false);
                    }
                    else
                    {
                        this.tokenType = 57;
                        this.areaRef = engine.getRange(engine.getScope(null, true, "", this.book), -2, -2);

                        this.externalLink = this.areaRef.sheetRef.getExternalName(bookImpl.getGroup(), name, -1);

                        this.defName = null;
                        emitReference(true);
                    }
                    // Folds to case 34 in evalToken, which hands the call to parseFunctionCall.
                    this.tokenType = 34;
                }
            }
        }

        return bool;
    }

    /**
     * Walks the Operator entries from Operator.first, comparing the parse weights of each text
     * with input; the first full match of the right kind wins. Mode 0 accepts only prefix
     * operators and mode 1 only non-prefix ones. On success tokenType is 260 and the cursor moves
     * past the text; on failure tokenState ends null.
     */
    boolean matchSpecialToken(short mode)
    {
        for(this.tokenState = Operator.first; this.tokenState != null; this.tokenState = this.tokenState.next)
        {
            int i = 0;
            char[] text = this.tokenState.text;

            while(i != text.length)
            {
                short s = this.weightTable.getParseWeight(text[i]);

                TokenCursor cursor = this.input;
                int k = i + cursor.pos;
                if(s != (k >= 0 && k < cursor.limit ? cursor.weights[k] : 0))
                    break;

                i++;
            }

            boolean bool;
            if(i == text.length)
            {
                if(mode == 0)
                    bool = this.tokenState.isPrefix;
                else
                {
                    if(!this.tokenState.isPrefix)
                    {
                        this.input.pos += i;
                        this.tokenType = 260;
                        return true;
                    }
                    bool = false;
                }

                if(bool)
                {
                    this.input.pos += i;
                    this.tokenType = 260;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads a token where an operand is expected; a close or separator in that position fails with
     * code 1.
     */
    void parseFormula() throws F1Exception
    {
        parseToken((short) 0);

        if((this.tokenType == 258) || (this.tokenType == 259))
            fail((short) 1);
    }

    /**
     * Reads one token into tokenType and the side fields, then passes it through applyCaseRule
     * using the op matched before the call. Mode 0 is operand position. Mode 1 is operator
     * position, where numbers, keywords, references and names are not tried. Returns false with
     * 265 when no weight remains; unknown text restores the cursor and fails with code 1.
     */
    boolean parseToken(short mode) throws F1Exception
    {
        Function previousOp = this.matchedOp;
        int start = this.input.pos;
        int j = 0;

        // In operator position, a space weight 32 at the cursor is consumed and remembered in k;
        // if nothing else applies, that space becomes operator 15.
        if(mode == 1)
        {
            TokenCursor cursor = this.input;
            if(cursor.weights[cursor.pos] == 32)
            {
                cursor.pos += 1;
                j = 1;
            }
        }

        int k = j;
        TokenCursor cursor = this.input;
        while(cursor.pos < cursor.limit)
        {
            char c1 = cursor.chars[cursor.pos];
            if((c1 == ' ') || (c1 == '\t') || (c1 == '\r') || (c1 == '\n') || (c1 == '\u3000'));
            else
                break;
            cursor.pos += 1;
        }

        boolean bool = true;

        cursor = this.input;
        short s = cursor.pos < cursor.limit ? cursor.weights[cursor.pos] : 0;

        // Numbers are read only in operand position, using the locale's decimal separator weight.
        if((mode == 0) && (this.input.matchNumber((short) 48, this.localeInfo.m_ctDecimalSeparator.weight)))
        {
            NumberValue number = this.valueHolder;
            double d = this.input.number;
            number.type = 1;
            number.value = d;
            this.tokenType = 31;
        }
        else if((s == this.listSeparator.weight) && (this.nestDepth != 0))
        {
            // Only inside a call does the list separator end an argument; elsewhere the weight
            // falls through to the operator checks.
            this.tokenType = 259;
            this.input.pos += 1;
        }
        else if(s == 123)
        {
            this.tokenType = 264;
            this.input.pos += 1;
        }
        else if(s == 40)
            if(k != 0)
            {
                // After a remembered space, 40 is not a group: the cursor goes back to just past
                // the space, which becomes operator 15, and the 40 starts its right operand.
                this.tokenType = 260;
                this.tokenState = Operator.forCode((short) 15);
                this.input.pos = (start + 1);
            }
            else
            {
                this.tokenType = 257;
                this.input.pos += 1;
            }
        else if(s == 41)
        {
            this.tokenType = 258;
            this.input.pos += 1;
        }
        else if(s == 34)
        {
            // String literal: a doubled 34 stores one 34, a single 34 ends it with tokenType 23,
            // and end of text fails with code 5.
            this.input.pos += 1;

            TextBuffer text = this.valueHolder.getText(0);
            short ch;
            while(true)
            {
                cursor = this.input;
                if((ch = cursor.pos < cursor.limit ? cursor.weights[(cursor.pos++)] : 0) == 0)
                {
                    this.input.pos = start;
                    fail((short) 5);
                }
                else if(ch == 34)
                {
                    cursor = this.input;
                    if((cursor.pos < cursor.limit ? cursor.weights[cursor.pos] : 0) != 34)
                    {
                        this.tokenType = 23;
                        break;
                    }
                    this.input.pos += 1;
                }
                else if(text.length > 255)
                {
                    // The check runs before appending, so up to 256 ordinary characters fit and
                    // one more fails with code 6.
                    this.input.pos = start;
                    fail((short) 6);
                }

                cursor = this.input;
                int prev = cursor.pos + -1;
                char c2 = prev >= 0 && prev < cursor.limit ? cursor.chars[prev] : '\0';

                text.ensureCapacity(1);
                text.chars[(text.length++)] = c2;
            }
        }
        else if(s != 0)
        {
            if((this.weightTable.isLetter(s)) || (!matchSpecialToken(mode)))
            {
                if(mode == 0)
                {
                    // Keywords come first, then a sheet prefix, then a reference and only then a
                    // defined name, so text that reads as a reference is never taken as a name.
                    if((matchOperator()) || (parseSheetPrefix()) || (parseRef(false)) || (parseName(this.book, null)))
                    {
                        this.tokenType = applyCaseRule(previousOp, this.tokenType);
                        return bool;
                    }
                    if(this.valueHolder.parseErrorLiteral(this.input))
                    {
                        this.tokenType = 28;
                        this.tokenType = applyCaseRule(previousOp, this.tokenType);
                        return bool;
                    }
                }
                else if(k != 0)
                {
                    this.tokenType = 260;
                    this.tokenState = Operator.forCode((short) 15);
                    this.input.pos = (start + 1);
                    this.tokenType = applyCaseRule(previousOp, this.tokenType);
                    return bool;
                }

                this.input.pos = start;
                fail((short) 1);

                this.tokenType = 265;
                bool = false;
            }
        }
        else
        {
            this.tokenType = 265;
            bool = false;
        }

        this.tokenType = applyCaseRule(previousOp, this.tokenType);
        return bool;
    }

    private FormulaRef buildResult()
    {
        return engine.finishFormula();
    }

    /**
     * Reads a reference into cellRef. tokenType is 68 for a cell and 69 for an area, or 90 and 91
     * when isArea is set. Relative parts are stored as masked offsets from the context origin:
     * firstRow 2 with rowOffset 5 gives -3 & 0x3FFFFFFF = 0x3FFFFFFD, and columns wrap within
     * 0x7FFF the same way.
     */
    boolean parseRef(boolean isArea)
    {
        if(refResolver.parse(this.input, this.cellRef, true))
        {
            // In an array formula, a plain reference becomes a 3D reference to the current sheet.
            if((!isArea) && (this.isArrayFormula) && (this.sheet != null))
            {
                int k = this.sheet.getSheetNumber();
                this.areaRef = engine.getBookRange(this.book, k, k, this.book);
                isArea = true;
            }

            this.tokenType = (isArea ? (short) 90 : 68);
            if(refResolver.isFirstRowRelative())
                this.cellRef.firstRow = (this.cellRef.firstRow - this.rowOffset & 0x3FFFFFFF);
            if(refResolver.isFirstColRelative())
                this.cellRef.firstCol = (this.cellRef.firstCol - this.colOffset & 0x7FFF);
            if(refResolver.isArea())
            {
                this.tokenType = (isArea ? (short) 91 : 69);
                if(refResolver.isLastRowRelative())
                    this.cellRef.lastRow = (this.cellRef.lastRow - this.rowOffset & 0x3FFFFFFF);
                if(refResolver.isLastColRelative())
                    this.cellRef.lastCol = (this.cellRef.lastCol - this.colOffset & 0x7FFF);
            }

            return true;
        }

        return false;
    }

    /**
     * Parses one formula and returns the engine's finished result. It resets the per-formula
     * flags, picks separators and the operator table from locale, reads the first token, parses at
     * level 9 and requires end of input. With finish set, array evaluation tokens are inserted
     * first. Parse failures surface as F1Exception code 4, with the specific code kept in
     * pendingError.
     */
    FormulaRef parse(TokenCursor source, boolean arrayFormula, boolean arrayEntry, boolean finish, BasicLocaleInfo locale)
            throws F1Exception
    {
        engine.beginFormula(arrayEntry);

        this.pendingError = 0;

        this.input.copyFrom(source);
        this.isArrayFormula = arrayFormula;
        // Array formulas start in band 32 with arrayState 1 and inArrayCtx set; other formulas
        // start in band 64 with arrayState 0.
        this.prefixWeight = (arrayFormula ? (short) 32 : (short) 64);
        this.quotePrefix = false;
        this.hasPendingSign = false;
        this.arrayMode = arrayEntry;
        this.inArrayCtx = arrayFormula;
        this.arrayState = (arrayFormula ? 1 : 0);
        this.localeInfo = locale;

        int i = this.localeInfo.m_lcidFormat;

        // Some format locale groups use fixed ',' and ';' separators
        if(((i & 0xF0000000) != 536870912) && ((i & 0xF0000000) != 1073741824) && ((i & 0xF0000000) != 1610612736))
        {
            this.listSeparator = (this.localeInfo.m_ctListSeparator);
            this.arrayColSeparator = (this.localeInfo.m_ctArrayColSeparator);
            this.arrayRowSeparator = (this.localeInfo.m_ctArrayRowSeparator);
        }
        else
        {
            // A single CharCell serves as both the list separator and the array column separator
            // here.
            this.listSeparator = (this.arrayColSeparator = new CharCell(this.engine.group, locale.m_lcidUI, ','));

            this.arrayRowSeparator = new CharCell(this.engine.group, locale.m_lcidUI, ';');
        }

        this.operatorTable = OperatorTable.forLocale(this.engine.group, locale.m_lcidUI);

        this.nestDepth = 0;

        // An empty formula, or text left after the expression, reaches the exception below without
        // setting pendingError.
        if(parseToken((short) 0))
        {
            parseLevel(9);

            if(this.tokenType == 265)
            {
                if(finish)
                    engine.insertArrayEvalTokens();

                return buildResult();
            }
        }

        throw new F1Exception((short) 4);
    }

    /**
     * Emits the current operand to the engine, sets resultClass and reads the next token in
     * operator position. 258 and 259 emit nothing and are left for the caller; any other
     * non-operand fails with code 1.
     */
    void evalToken() throws F1Exception
    {
        boolean bool = true;

        short baseType;
        // 96 to 127 drop 64 and 64 to 95 drop 32, so 68 and 100 both reach case 36, while the emit
        // calls still receive the banded tokenType.
        if(this.tokenType < 257)
        {
            short type = this.tokenType;
            if(type >= 64)
                if(type <= 95)
                    type = (short) (type - 32);
                else if(type <= 127)
                    type = (short) (type - 64);
            baseType = type;
        }
        else
        {
            baseType = this.tokenType;
        }

        tokenSwitch:
        switch(baseType)
        {
        case 23:
        case 28:
        case 29:
        case 31:
            engine.addNumber(this.valueHolder, getBaseSheet());
            this.resultClass = 64;
            break;

        case 36:
            engine.addCellRef(this.cellRef.firstRow, this.cellRef.firstCol, this.refResolver.isFirstRowRelative(), this.refResolver.isFirstColRelative(), this.tokenType, getBaseSheet());

            this.resultClass = 32;
            break;

        case 35:
            emitReference(false);
            this.resultClass = 32;
            break;

        case 37:
            engine.addArea(this.cellRef.firstRow, this.cellRef.firstCol, this.cellRef.lastRow, this.cellRef.lastCol, this.refResolver.isFirstRowRelative(), this.refResolver.isFirstColRelative(), this.refResolver.isLastRowRelative(), this.refResolver.isLastColRelative(), this.tokenType, getBaseSheet());

            this.resultClass = 32;
            break;

        case 58:
            engine.addCellRef3d(this.areaRef, this.cellRef.firstRow, this.cellRef.firstCol, this.refResolver.isFirstRowRelative(), this.refResolver.isFirstColRelative(), this.tokenType, getBaseSheet());

            this.resultClass = 32;
            break;

        case 57:
            emitReference(true);
            this.resultClass = 32;
            break;

        case 33:
        case 34:
            parseFunctionCall();
            break;

        case 59:
            engine.addArea3d(this.areaRef, this.cellRef.firstRow, this.cellRef.firstCol, this.cellRef.lastRow, this.cellRef.lastCol, this.refResolver.isFirstRowRelative(), this.refResolver.isFirstColRelative(), this.refResolver.isLastRowRelative(), this.refResolver.isLastColRelative(), this.tokenType, getBaseSheet());

            this.resultClass = 32;
            break;

        // Empty parentheses fail with code 1 and a missing close fails with code 2; the saved
        // depth is restored afterwards.
        case 257:
            int savedDepth = this.nestDepth;
            this.nestDepth = 0;
            parseToken((short) 0);
            if(this.tokenType == 258)
                fail((short) 1);

            parseLevel(9);
            if(this.tokenType != 258)
                fail((short) 2);
            engine.incrementArgCount();
            this.nestDepth = savedDepth;
            break;

        // Only literals are accepted, stored row by row in an ArrayConstant that grows as needed,
        // and the first row fixes the width. With ',' and ';' as separators, 1,2;3,4 gives a 2 by
        // 2 array, while 1,2;3 fails with code 1.
        case 264:
            int row = 0;
            int col = 0;
            int rowWidth = 0;
            ArrayConstant array = new ArrayConstant();
            while(true)
            {
                parseToken((short) 0);
                switch(this.tokenType)
                {
                case 23:
                case 28:
                case 29:
                case 31:
                    if((row >= array.rows()) || (col >= array.cols()))
                        array.resize(row + 1, col + 1);

                    array.cell(row, col++).assignFrom(this.valueHolder);

                    TokenCursor cursor = this.input;
                    while(cursor.pos < cursor.limit)
                    {
                        char c1 = cursor.chars[cursor.pos];
                        if((c1 == ' ') || (c1 == '\t') || (c1 == '\r') || (c1 == '\n') || (c1 == '\u3000'));
                        else
                            break;
                        cursor.pos += 1;
                    }
                    cursor = this.input;
                    short s2 = cursor.pos < cursor.limit ? cursor.weights[(cursor.pos++)] : 0;

                    if(s2 != this.arrayColSeparator.weight)
                    {
                        if((s2 == this.arrayRowSeparator.weight) || (s2 == 125))
                        {
                            if(row++ == 0)
                                rowWidth = col;
                            else if(col != rowWidth)
                                fail((short) 1);
                            if(s2 == 125)
                            {
                                // Weight 125 ends the constant. It is emitted banded from 64, and
                                // the outer switch is left so the next operator token is read.
                                engine.addArray(array, true, applyCaseRule(this.matchedOp, (short) 64), getBaseSheet());
                                this.resultClass = 96;
                                break tokenSwitch;
                            }
                            col = 0;
                        }
                        else
                        {
                            fail((short) 1);
                        }
                    }
                    break;

                default:
                    fail((short) 1);
                    return;
                }
            }

        case 258:
        case 259:
            bool = false;
            break;

        default:
            fail((short) 1);
            break;
        }

        if(bool)
            parseToken((short) 1);
    }

    /**
     * Parses the arguments after a call token and emits the function. Each argument is parsed
     * under its own class and array rules, empty arguments become token 22, and counts are checked
     * against minArgs and maxArgs except for id 255. prefixWeight and nesting are restored at the
     * end, and matchedOp is reset because nested calls overwrite it.
     */
    void parseFunctionCall() throws F1Exception
    {
        Function function = this.matchedOp;
        // Id 255 marks an unknown name and skips the count checks.
        int i = function.id == 255 ? 1 : 0;

        short s1 = function.id;
        short s2 = this.tokenType;
        int k = 0;

        this.nestDepth += 1;

        short s3 = this.prefixWeight;

        if((!parseToken((short) 0)) || (this.tokenType != 257))
            fail((short) 3);
        while(true)
        {
            this.prefixWeight = function.getArgClass(k + 1);
            this.quotePrefix = function.acceptsArray(k + 1);
            this.hasPendingSign = function.requiresArray(k + 1);

            // 0 outside array entry or array formula, 1 if this argument accepts arrays, otherwise
            // 2 when already nonzero.
            int m = this.arrayState;
            if((!this.arrayMode) && (!this.isArrayFormula))
                this.arrayState = 0;
            else if(function.acceptsArray(k + 1))
                this.arrayState = 1;
            else
                this.arrayState = (this.arrayState == 0 ? 0 : 2);

            boolean bool = this.inArrayCtx;
            this.inArrayCtx = ((this.isArrayFormula) || ((this.arrayMode) && ((this.inArrayCtx) || (function.acceptsArray(k + 1)))));

            if(!parseToken((short) 0))
                break;
            // An immediate close: F(1,) goes from one argument to two, while F() adds nothing; too
            // few arguments fail with code 7 below.
            if(this.tokenType == 258)
            {
                // A trailing empty argument counts as a missing one
                if(k != 0)
                {
                    k++;
                    engine.addToken((short) 22, getBaseSheet(), 1);
                }

                if((i == 0) && (k < function.minArgs))
                    break;
            }
            else if((i == 0) && (k == function.maxArgs))
            {
                fail((short) 2);
            }
            else
            {
                // A separator right away is an empty argument, emitted as token 22, unless it
                // would be the last allowed argument.
                if((this.tokenType != 259) || ((i == 0) && (k + 1 >= function.maxArgs)))
                    parseLevel(9);
                else
                    engine.addToken((short) 22, getBaseSheet(), 1);

                k++;

                // Reference-only arguments fail with code 1 unless the expression has resultClass
                // 32.
                if((function.requiresReference(k)) && (this.resultClass != 32))
                    fail((short) 1);
            }
            this.inArrayCtx = bool;
            this.arrayState = m;

            // Functions 1 and 100 mark their first argument specially and mark later ones with
            // addBranch.
            if((s1 == 1) || (s1 == 100))
                if(k != 1)
                {
                    engine.addBranch();
                }
                else if(s1 == 1)
                    engine.addIfBranch();
                else
                    engine.addChooseBranch();
            if(this.tokenType != 259)
                break;
            if((i == 0) && (k == function.maxArgs))
                fail((short) 2);
        }
        if(i == 0)
            if(k < function.minArgs)
                fail((short) 7);
            else if(k > function.maxArgs)
                fail((short) 2);
        if(this.tokenType != 258)
            fail((short) 2);
        // Fixed-count functions are emitted without a count; others carry k, plus one for the name
        // pushed for id 255.
        if((i == 0) && (function.minArgs == function.maxArgs))
        {
            engine.addFunction((int) s1, s2, getBaseSheet());
            this.resultClass = function.returnClass;
        }
        else
        {
            if(i != 0)
                k++;
            engine.addVarFunction(s1, k, s2, getBaseSheet());
            this.resultClass = function.returnClass;
        }

        this.prefixWeight = s3;

        this.hasPendingSign = false;
        this.quotePrefix = false;
        this.nestDepth -= 1;
        this.matchedOp = function;
    }

    /**
     * Precedence climbing from level 9 down to 0, where level 0 is one operand handled by
     * evalToken. A prefix operator of the current level applies to an operand at the same level,
     * so prefixes stack. Binary operators of the level then repeat left to right, each with a
     * right side one level lower, and postfix operators apply in place. Operands come before
     * operators: x A y B z, with A at level 4 and B at level 3, emits x y z B A.
     */
    void parseLevel(int level) throws F1Exception
    {
        if((this.tokenType == 260) && (level == this.tokenState.precedence) && (this.tokenState.isPrefix))
        {
            Operator prefixOp = this.tokenState;
            parseFormula();
            parseLevel(level);
            emitToken(prefixOp);
            this.resultClass = (prefixOp.returnsReference ? 32 : 64);
            return;
        }

        if(level > 0)
            parseLevel(level - 1);
        else
        {
            // Operands are nested, so a nonzero arrayState becomes 2 for them and is restored
            // afterwards.
            int i = this.arrayState;
            this.arrayState = (this.arrayState == 0 ? 0 : 2);
            evalToken();
            this.arrayState = i;
        }

        while((this.tokenType == 260) && (level == this.tokenState.precedence))
        {
            Operator op = this.tokenState;
            if(op.isPostfix)
            {
                emitToken(op);
                this.resultClass = (op.returnsReference ? 32 : 64);
                parseToken((short) 1);
            }
            else
            {
                int j = this.arrayState;
                this.arrayState = (this.arrayState == 0 ? 0 : 2);
                // parseFormula fetches the first token of the right operand before that operand is
                // parsed one level lower.
                parseFormula();
                if(level > 0)
                    parseLevel(level - 1);
                else
                    evalToken();
                this.arrayState = j;
                emitToken(op);
                this.resultClass = (op.returnsReference ? 32 : 64);
            }
        }
    }

    void emitReference(boolean external)
    {
        if(!external)
            engine.push(new NamedRef(this.defName, this.tokenType, getBaseSheet()), 1);
        else
            engine.push(new ExternalNameToken(this.areaRef, this.defName, this.externalLink, this.tokenType, getBaseSheet()), 1);
    }

    void emitToken(Operator op) throws F1Exception
    {
        engine.addOperator(op, getBaseSheet());
    }

    /**
     * Keeps only the first error code of a parse in pendingError and always throws F1Exception
     * with code 4.
     */
    void fail(short error) throws F1Exception
    {
        if(this.pendingError == 0)
            this.pendingError = error;

        throw new F1Exception((short) 4);
    }
}
