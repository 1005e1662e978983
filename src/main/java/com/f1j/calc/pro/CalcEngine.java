/*
 * Formula builder that extends the base engine and, as tokens arrive, replaces a marked cell
 * reference or a numeric constant that is immediately followed by operator code 3, 4, 5, 6 or 19
 * with a single fused node. Selected functions applied to a marked reference are replaced the same
 * way. addCellRef and addNumber push this package's operand nodes unless useBase is set, and
 * addOperator and addFunction test lastToken by exact class to decide whether to fuse.
 * replaceToken then swaps the previous node for the fused one, and stackTop is adjusted by hand.
 * The four matching classes are loaded by name and cached in static fields.
 */
package com.f1j.calc.pro;

import com.quavivan.calc.Expr;
import com.quavivan.calc.Operator;
import com.quavivan.calc.Function;
import com.quavivan.calc.RefOperation;
import com.quavivan.calc.ValueRefToken;
import com.seldelor.util.Mapper;
import com.seldelor.util.NumberValue;
import com.seldelor.util.TextBuffer;

public class CalcEngine extends com.quavivan.calc.CalcEngine
{
	/**
	 * Resolved once by name and shared by all engines; addOperator and addFunction compare exact
	 * classes, so subclasses of these never match.
	 */
	static Class refOpClass = null;
	static Class refOpPairClass = null;
	static Class refOpRefClass = null;
	static Class refValueClass = null;

	public CalcEngine()
	{
		super();
		try
		{
			// Each field is loaded only while it is still null, so after one successful
			// construction later engines skip the lookups.
			if (refOpClass == null)
				refOpClass = Class.forName(Mapper.m_strMap[14]);
			if (refOpPairClass == null)
				refOpPairClass = Class.forName(Mapper.m_strMap[15]);
			if (refOpRefClass == null)
				refOpRefClass = Class.forName(Mapper.m_strMap[16]);
			if (refValueClass == null)
				refValueClass = Class.forName(Mapper.m_strMap[17]);
		}
		catch (ClassNotFoundException cnf)
		{
			// A missing class is rethrown as an Error, so construction fails and no engine runs
			// with a field that could never match.
			throw new NoClassDefFoundError(cnf.getLocalizedMessage());
		}
	}

	/**
	 * After the base class sets the token class, a reference whose folded code is 36 is rebuilt
	 * through createRefOperand, so it becomes one of this package's reference nodes.
	 */
	protected void setTokenClass(Expr arg, short code)
	{
		arg.setTokenClass(code);
		// fold codes 64..127 back into the 32..63 range
		short argType = (short)arg.code;
		// Example: code 68 lies in 64..95 and drops by 32 to 36; code 100 lies in 96..127 and
		// drops by 64 to 36. Both are replaced, while codes above 127 are left unfolded.
		if (argType >= 64)
			if (argType <= 95)
				argType -= 32;
			else if (argType <= 127)
				argType -= 64;
		if (argType == 36)
		{
			RefOperation op = (RefOperation)arg;
			replaceToken(arg, createRefOperand(op.row, op.col, op.rowRelative, op.colRelative, (short)op.code, op.argInfo));
		}
	}

	/**
	 * Picks the node class from bits 0x60 of code. For example, 68 & 0x60 is 64, which gives
	 * RangeRefOp when both flags are set and RangeOp otherwise; both constructors fix the code at
	 * 68. 36 & 0x60 is 32, which gives a plain RefOperation that keeps the original code.
	 */
	private static RefOperation createRefOperand(int row, int col, boolean rowRelative, boolean colRelative, short code, int index)
	{
		RefOperation operator;
		if ((code & 0x60) == 64)
		{
			if (rowRelative & colRelative)
				operator = new RangeRefOp(index);
			else
				operator = new RangeOp(index);
		}
		else
			operator = new RefOperation(code, index);
		// The constructors take only the code and the index, so the position must be set
		// afterwards.
		operator.setPosition(row, col, rowRelative, colRelative);
		return operator;
	}

	/**
	 * Fuses the operator into lastToken when the operator kind is 0 and the token is a marked
	 * reference or a constant of the exact cached classes; otherwise it pushes a separate node
	 * whose result class is the kind.
	 */
	protected void addOperator(Operator fp, int index)
	{
		short kind = resolveOperatorClass(fp);

		RefOperation lastRef = null;
		RefValueOp valueRef = null;
		Expr operator = null;
		Expr extraOp = null;
		boolean isMarked = false;
		boolean rr = false;
		boolean isRefValue = false;
		// Computed before the switch because the fused path applies it to stackTop itself
		// instead of calling push.
		int depthChange = 1 - fp.getArgCount();

		// Any kind other than 0 skips this check, so such operators are never fused.
		if ((kind == 0) && (lastToken != null))
		{
			Class cls = lastToken.getClass();
			if ((cls == refOpClass) || (cls == refOpPairClass) || (cls == refOpRefClass))
			{
				lastRef = (RefOperation)lastToken;
				// An unmarked reference leaves isMarked false, so the operator is pushed as a
				// separate node.
				isMarked = lastRef.marked;
				// rr selects the both-relative variants, which read the cell by row and col alone.
				rr = lastRef.rowRelative && lastRef.colRelative;
			}
			else if (cls == refValueClass)
			{
				valueRef = (RefValueOp)lastToken;
				isRefValue = true;
			}
		}
		switch (fp.code)
		{
			case 3:
				if (isMarked)
				{
					if (rr)
						operator = new AddRefPairOp(index);
					else
						operator = new AddPairOp(index);
				}
				else if (isRefValue)
					operator = new AddRefOp(index);
				else
					extraOp = new AddOp(index);
			break;
			case 4:
				if (isMarked)
				{
					if (rr)
						operator = new SubRefPairOp(index);
					else
						operator = new SubPairOp(index);
				}
				else if (isRefValue)
					operator = new SubRefOp(index);
				else
					extraOp = new SubOp(index);
			break;
			case 5:
				if (isMarked)
				{
					if (rr)
						operator = new MulRefPairOp(index);
					else
						operator = new MulPairOp(index);
				}
				else if (isRefValue)
					operator = new MulRefOp(index);
				else
					extraOp = new MulOp(index);
			break;
			case 6:
				if (isMarked)
				{
					if (rr)
						operator = new DivRefPairOp(index);
					else
						operator = new DivPairOp(index);
				}
				else if (isRefValue && (valueRef.value != 0.0))
					operator = new DivRefOp(index);
				else
					extraOp = new DivOp(index);
			break;
			case 7:
				extraOp = new AddCellOp(index);
			break;
			case 8:
				extraOp = new PowerOp(index);
			break;
			case 9:
				extraOp = new PercentOp(index);
			break;
			case 10:
				extraOp = new ReturnOp(index);
			break;
			case 11:
				extraOp = new CallEndOp(index);
			break;
			case 12:
				extraOp = new ArgEndOp(index);
			break;
			case 13:
				extraOp = new ParenOp(index);
			break;
			case 14:
				extraOp = new ConcatOp(index);
			break;
			case 15:
				extraOp = new PrevOp(index);
			break;
			case 16:
				extraOp = new NextOp(index);
			break;
			case 17:
				extraOp = new ArrayEndOp(index);
			break;
			case 18:
				extraOp = new NoOp(index);
			break;
			case 19:
				// Code 19 has no constant variant, so a constant before it stays on the stack and
				// is followed by a NegOp.
				if (isMarked)
				{
					if (rr)
						operator = new NegRefPairOp(index);
					else
						operator = new NegPairOp(index);
				}
				else
					extraOp = new NegOp(index);
			break;
			case 20:
				extraOp = new ArrayOp(index);
			break;
		}

		if (operator != null)
		{
			// Pair nodes are RefOperations and take the reference's position; a RefValueOp takes
			// the constant. Each branch matches how the node was chosen, so the reference or
			// constant it reads was set above.
			if (operator instanceof RefOperation)
				((RefOperation)operator).setPosition(lastRef.row, lastRef.col,
					lastRef.rowRelative, lastRef.colRelative);
			else
				((RefValueOp)operator).value = valueRef.value;
			// Example: a binary operator has getArgCount 2, so depthChange is -1. The reference's
			// slot is reused and the stack drops by one, as if two operands were popped and one
			// result pushed.
			stackTop += depthChange;
			// The reference no longer evaluates on its own; the fused node reads the cell itself.
			replaceToken(lastToken, operator);
			return;
		}

		// code must be from 3 to 20; other values leave extraOp null.
		extraOp.setResultClass(kind);
		// This is the same 1 - argCount change that the fused path applies by hand.
		push(extraOp, 1 - fp.getArgCount());
	}

	/**
	 * Token type 22 becomes this package's EmptyOp with the caller's stack change; every other
	 * type goes to the base engine.
	 */
	protected void addToken(short tokenType, int index, int stackChange)
	{
		switch (tokenType)
		{
			case 22:
				push(new EmptyOp(index), stackChange);
			break;
			default:
				super.addToken(tokenType, index, stackChange);
		}
	}

	/**
	 * Works like addOperator for function calls: with kind 0 and a marked reference as lastToken,
	 * ids 20, 24 and 294 replace that reference with a fused node, and the other listed ids push a
	 * function token.
	 */
	protected void addFunction(int fnId, short argCount, int index)
	{
		RefOperation lastRef = null;
		RefOperation extra = null;
		ValueRefToken token = null;
		boolean isMarked = false;
		boolean rr = false;

		Function fn = Function.get(fnId);
		// kind comes from fn.minArgs, not from the argCount parameter.
		short kind = resolveArgClasses(fn, fn.minArgs);

		// Constants are not checked here, so only references can be fused into a function.
		if ((kind == 0) && (lastToken != null))
		{
			Class cls = lastToken.getClass();
			if ((cls == refOpClass) || (cls == refOpPairClass) || (cls == refOpRefClass))
			{
				lastRef = (RefOperation)lastToken;
				isMarked = lastRef.marked;
				rr = lastRef.rowRelative && lastRef.colRelative;
			}
		}

		// Only function ids 20, 21, 22, 24, 26, 63 and 294 get nodes here; all others fall through
		// to super.addFunction.
		switch(fnId)
		{
			case 20:
				if (isMarked)
					extra = rr ? new RangeRefOpFn(index) : new RangeOpFn(index);
				else
					token = new RefFnToken(fn, index);
			break;

			case 21:
				token = new RefFnTokenB(fn, index);
			break;

			case 22:
				token = new RefFnTokenC(fn, index);
			break;

			case 24:
				// Id 24 has a single fused class, so rr does not change its node.
				if (isMarked)
					extra = new RangeRefOpFn2(index);
				else
					token = new RefFnTokenD(fn, index);
			break;

			case 26:
				token = new RefFnTokenE(fn, index);
			break;

			case 63:
				token = new RefFnTokenF(fn, index);
			break;

			case 294:
				if (isMarked)
					extra = rr ? new RangeRefOpFn3(index) : new RangeOpFn3(index);
				else
					token = new RefFnTokenG(fn, index);
			break;
		}

		if (extra != null)
		{
			// stackTop is not changed on this path; the fused node takes over the reference's
			// slot.
			extra.setPosition(lastRef.row, lastRef.col, lastRef.rowRelative, lastRef.colRelative);
			replaceToken(lastToken, extra);
			return;
		}

		if (token != null)
		{
			// The stack change is 1 - argCount: three arguments popped, one result pushed, gives
			// -2. setResultClass runs after the push, so it applies to the new token.
			push(token, 1 - fn.minArgs);
			lastToken.setResultClass(kind);
			return;
		}

		// Any unlisted id reaches the base engine with the original argCount.
		super.addFunction(fnId, argCount, index);
	}

	/**
	 * Unless useBase is set, the node comes from createRefOperand and is pushed as one stack
	 * value, so a following operator or function can fuse with it.
	 */
	protected void addCellRef(int row, int col, boolean rr, boolean cr, short code, int index)
	{
		if (useBase)
			super.addCellRef(row, col, rr, cr, code, index);
		else
			push(createRefOperand(row, col, rr, cr, code, index), 1);
	}

	/**
	 * Maps the value's type to a constant node, each pushed as one stack value: 1 gives a number,
	 * 2 text, 3 a boolean that is true for any nonzero value, 4 an error, and any other type an
	 * EmptyOp.
	 */
	protected void addNumber(NumberValue nv, int index)
	{
		if (useBase)
			super.addNumber(nv, index);
		else
		{
			Expr expr;
			switch((short)nv.type)
			{
				case 1:
					expr = new RefValueOp(nv.value, index);
					break;
				case 2:
					expr = new TextOp(((TextBuffer)nv.text).chars, 0, ((TextBuffer)nv.text).length, index);
					break;
				case 3:
					expr = new BoolOp(nv.value != 0, index);
					break;
				case 4:
					expr = new ErrorOp(nv.getStringValue(), index);
					break;
				default:
					expr = new EmptyOp(index);
			}
			push(expr, 1);
		}
	}
}
