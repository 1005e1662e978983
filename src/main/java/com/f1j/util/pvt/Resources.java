package com.f1j.util.pvt;

import com.seldelor.util.Group;
import com.seldelor.util.RscBase;

/**
* The string resources of the engine and its dialogs. Only English resources exist, so every UI
* locale gets them.
*/
public class Resources extends RscBase
{
	private static final Resources english = new Resources();

	public static RscBase getResources(Group group, int uiLcid)
	{
		return english;
	}

	public String getString(int id)
	{
		switch (id)
		{
		case 38:	// default number format
			return "General";
		case 39:	// default date format
			return "m/d/yy";
		case 166:	// group description
			return "Engine group";
		// the data dialog; a control's text is the first line, a combo box's entries the others
		case 64:
			return "Literal";
		case 288:
			return "SQL query:";
		case 315:
			return "Database:";
		case 391:
			return "Name:";
		case 395:
			return "Data handler:\nResult set\nText\nXML";
		case 397:
			return "Options...";
		case 418:
			return "Driver:";
		case 421:
			return "User name:";
		case 422:
			return "Query name:";
		case 434:
			return "Parameters:";
		case 436:
			return "Expression";
		case 437:
			return "Expression:";
		case 438:
			return "Literal value:";
		case 439:
			return "Default";
		case 440:
			return "Number";
		case 441:
			return "Boolean";
		case 442:
			return "Date";
		case 443:
			return "Time";
		case 444:
			return "Timestamp";
		case 452:	// a source whose settings give no connection
			return "No connection with these settings";
		case 521:	// page titles
			return "Data Source";
		case 523:
			return "Query";
		case 524:	// default query name
			return "Query";
		case 533:
			return "Query Parameters";
		case 534:	// default parameter name
			return "Parameter";
		case 535:	// parameter marker in a query
			return "?";
		case 590:	// query option tabs
			return "Delimiters";
		case 591:
			return "Text qualifier";
		case 592:
			return "Start row";
		case 593:
			return "Line limit";
		case 594:
			return "Column positions";
		default:
			throw new IllegalArgumentException("no resource " + id);
		}
	}
} // class Resources
