package com.f1j.data.handler;

import com.f1j.data.adapter.DataRangeSink;
import com.seldelor.util.F1Exception;
import com.seldelor.util.LockableBase;
import com.seldelor.util.Obj;

/*! \brief
 A Text handler performs imports from data in a defined format to the specified Range.
 Each column can have a name and a data format (such as defining if a column is Text or Numeric),
 and the import can be limited to a number of lines starting at a given row.
 */
public abstract class Text extends Handler {

	/*! \brief
     General data format for data import.
	 */
	public static final int kGeneral = 0;
	/*! \brief
     Text data format value for data import and export operations.
	 */
	
	public static final int kText = 1;
	/*! \brief
     Number data format for data import.
	 */
	public static final int kNumber = 2;
	/*! \brief
     DateMDY format for data import.
	 */
	public static final int kDateMDY = 3;
	/*! \brief
     DateDMY data format for data import.
	 */
	public static final int kDateDMY = 4;
	/*! \brief
     DateYMD format for data import.
	 */
	public static final int kDateYMD = 5;
	/*! \brief
     DateMYD format for data import.
	 */
	public static final int kDateMYD = 6;
	/*! \brief
     DateDYM format for data import.
	 */
	public static final int kDateDYM = 7;
	/*! \brief
     DateYDM format for data import.
	 */
	public static final int kDateYDM = 8;
	/*! \brief
     Skip format for data import.
	 */
	public static final int kSkip = 9;

	/*! \brief
     Stores the limit of the number of lines in the input stream the Text handler should process.
	 */
	protected int lineLimit = -1;

	/*! \brief
     The starting Row from where to import the data.
	 */
	protected int startRow;

	/*! \brief
     The column information associated with this class. The information includes the column names and their specified DataFormats.
	 */
	protected LockableBase columns = new LockableBase();

	/*! \brief
     For bleed mode
	 */
	protected StringBuffer bleedText;

	/*! \brief
     Checks integrity of column names, to ensure that two columns do not have same names.
	 */
	private void checkColumnName(int col, String name) throws F1Exception {
		// Names compare case-insensitively. Null or empty names never clash, and giving a column
		// its own name again is allowed.
		for (int i = columns.count; i >= 0; i--) {
			Column curColumn = (Column) columns.get(i);
			if (curColumn != null) {
				if ((name != null) && (name.length() > 0) && name.equalsIgnoreCase(curColumn.name)) {
					if (col != curColumn.col) {
						throw new F1Exception((short) 57);
					}
				}
			}
		}
	}

	/*! \brief
     Helper function to search the LockableBase object to find the column or -1.
	 */
	private int indexOfColumn(int col) {
		// Maps a column number to its position in columns. Entries are kept in the order they were
		// added, not by column number.
		for (int i = columns.count; i >= 0; i--) {
			Object curCell = columns.get(i);
			if (curCell != null) 
                if (((Column) curCell).col == col) {
					return i;
				}
		}
		return -1;
	}

    /*! \brief
     Returns the text collected while bleed mode is on, or null if bleed mode is off.
     */
    public StringBuffer getBleedText(){
        return this.bleedText;
    }

    public int getColumnDataFormat(int col){
        Column column = this.getColumn(col);
        // An undefined column reports 0, which is kGeneral.
        if(column==null) return 0;
        return column.format;
    }
    
    /*! \brief
     Returns the data formats of all defined columns, or null if no columns are defined.
     */
    public int[] getColumnDataFormats(){
        // Formats come in the order columns were added. After setColumnName(5, ...) and then
        // setColumnDataFormat(2, ...), the result holds the format of 5 first and of 2 second.
        if(this.columns.count==0) return null;
        int[] ret = new int[this.columns.count];   
        for(int i = 0; i < this.columns.count;  i++){
            Column co = (Column)this.columns.get(i);
            ret[i] = co.format;
        }
        return ret; 
    }


    //Note: Column object should be fetched by indexOfColumn;
    Column getColumn(int col){
        int idx = this.indexOfColumn(col);
        if(idx == -1) return null;
        return (Column)this.columns.get(idx);
    }
    
    /**
     * Gets the column name for the supplied column index.
     * @param col The index value of the desired column.
     * @return The column name for the desired column. If the column does not exist for the given index, returns an empty string.
     */
    public String getColumnName(int col){
        int idx = this.indexOfColumn(col);
        if(idx == -1) return "";
        return ((Column)this.columns.get(idx)).name;
    }
    
    /**
     * Returns an array of Column names for the columns in this handler.
     * @return The Column names of this handler, or null if there are no Columns specified.
     */
    public String[] getColumnNames(){
        if(this.columns.count==0) return null;
        String[] ret = new String[this.columns.count];
        
        for(int i = 0; i < this.columns.count;  i++){
            Column co = (Column)this.columns.get(i);
            ret[i] = co.name;
        }
        return ret;
    }
    
    /**
     * Gets the limit on the number of lines to be imported.
     * Defaults to -1 (no line limit).
     * @return The number of lines to import. -1 indicates no line limit.
     */
    public int getLineLimit(){
        return this.lineLimit;
    }
    
    /**
     * Gets the starting row for import.
     * Defaults to 0.
     * @return The starting row for import.
     */
    public int getStartRow(){
        return this.startRow;
    }

    /**
     * Each call with true starts a new empty buffer and discards any text already collected.
     */
    public void setBleedMode(boolean bleed){
        if(bleed){
            this.bleedText = new StringBuffer();
        } else {
            this.bleedText = null;
        }
    }
    

    protected void writeCell(String value, int col, DataRangeSink iter) throws F1Exception{
        //skipped columns are not written
        Column column  = this.getColumn(col);
        // A kSkip column sends nothing to the sink. The parser still advances colIndex, so later
        // columns keep their numbers.
        if(column != null && column.format == this.kSkip) return;
        
        iter.startCell();
        if(column == null || column.format == this.kGeneral || column.format > kNumber){
            iter.setCell(value);
        } else if(column.format == Text.kText){
            iter.setCellAsText(value);
        } else if(column.format == Text.kNumber){
            try{
                // Double.valueOf accepts surrounding whitespace and forms such as "1e3". Text that
                // fails to parse is written as a plain string.
                double val = (Double.valueOf(value)).doubleValue();
                iter.setCell(val);
            } catch(NumberFormatException e){ //not a number: the text is written as is
                iter.setCell(value);
            }
        }       
        iter.endCell();
    }

    /*! \brief
     Sets the data format of the column at the specified index.
     @param col The column index to associate with the desired column format.
     @param format The format to set for the column (e.g. kGeneral, kText, kNumber, etc.).
     */
    public void setColumnDataFormat(int col, int format) throws F1Exception{
        // Accepts only 0 (kGeneral) through 9 (kSkip).
        if(format < 0 || format > this.kSkip){
            throw new F1Exception((short) 2);
        }
        Column column = this.getColumn(col);
        if(column == null){
            // A column created here gets an empty name, which checkColumnName never treats as a
            // clash.
            this.columns.add(new Column(col, format, ""));
            return;
        }
        column.format = format;
        
    }
    
    /*! \brief
     Sets the name of the column at the specified index. Two columns may not have the same name.
     */
    public void setColumnName(int col, String name) throws F1Exception {
        // On a clash the exception is thrown before anything is stored.
        this.checkColumnName(col, name);
        Column column = this.getColumn(col);
        if(column == null){
            this.columns.add(new Column(col, Text.kGeneral, name));
            return;
        }
        column.name = name;
    }
    
    /**
     * Sets a limit on the number of lines to be imported.
     * By default, this parameter is -1 (no line limit).
     * @param lineLimit The number of lines to import. -1 indicates no line limit.
     */
    public void setLineLimit( int lineLimit) {
        this.lineLimit = lineLimit;
    }
    
    /**
     * Sets the starting row for import.
     * Rows before the start row are not written to the range.
     * @param startRow The starting row for import.
     */
    public void setStartRow(int startRow){
        this.startRow = startRow;
    }

    /*! \brief
     The settings of one column: its index, data format and name.
     */
    private class Column extends Obj {
        /**
         * The 0-based cell index the parser passes to writeCell, not a position in columns.
         */
        int col;
        int format;
        String name;

        Column(int col, int format, String name) {
            this.col = col;
            this.format = format;
            this.name = name;
        }
    }
}
