package com.seldelor.util;

/**
 * A two-dimensional array of values. The logical size is rows() by cols(); the storage may be
 * larger and keeps the values outside the logical size until they are overwritten.
 */
public class ArrayConstant extends Obj
{
	public NumericValue[][] cells = new NumericValue[0][];
	private int rows;
	private int cols;

	public NumericValue cell(int row, int col)
	{
		return cells[row][col];
	}

	/**
	* Return the stored values of a row; it may hold more than cols() of them.
	*/
	public NumericValue[] row(int row)
	{
		return cells[row];
	}

	public int rows()
	{
		return rows;
	}

	public int cols()
	{
		return cols;
	}

	/**
	* Make room for at least rows by cols values, keeping the values stored.
	*/
	public void ensureSize(int rows, int cols)
	{
		if (rows > cells.length)
			cells = java.util.Arrays.copyOf(cells, rows);
		for (int r = 0; r < rows; r++)
		{
			NumericValue[] row = cells[r];
			int have = (row == null) ? 0 : row.length;
			if (have < cols)
			{
				row = (row == null) ? new NumericValue[cols] : java.util.Arrays.copyOf(row, cols);
				for (int c = have; c < cols; c++)
					row[c] = new NumericValue();
				cells[r] = row;
			}
		}
	}

	/**
	* Set the logical size, which must fit the storage.
	*/
	public void setSize(int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
	}

	/**
	* Set the logical size, growing the storage as needed.
	*/
	public void resize(int rows, int cols)
	{
		ensureSize(rows, cols);
		setSize(rows, cols);
	}

	/**
	* Return the number of values a row can store.
	*/
	public int getCapacity(int row)
	{
		return (row < cells.length && cells[row] != null) ? cells[row].length : 0;
	}

	/**
	* Cut the logical size down to at most rows by cols.
	*/
	public void truncate(int rows, int cols)
	{
		setSize(Math.min(rows, this.rows), Math.min(cols, this.cols));
	}

	public void copyFrom(ArrayConstant src)
	{
		resize(src.rows, src.cols);
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
				cells[r][c].assignFrom(src.cells[r][c]);
		}
	}

	/**
	* True when both arrays have the same size and values.
	*/
	public boolean sameContent(ArrayConstant other)
	{
		if (rows != other.rows || cols != other.cols)
			return false;
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				NumericValue a = cells[r][c], b = other.cells[r][c];
				if (a.type != b.type || (a.type == 2 ? !a.text.isEqualTo(b.text) : a.value != b.value))
					return false;
			}
		}
		return true;
	}
} // class ArrayConstant
