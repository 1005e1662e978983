/*
 * Keeps a fixed table of class names indexed by a short id and creates an instance of the chosen
 * class by reflection when newInstance is called.
 */
package com.seldelor.util;

public class Mapper {
	/**
	 * Ids are positions in this array, so inserting, removing or reordering an entry changes which
	 * class every existing id refers to.
	 */
	public static String[] m_strMap = { "com.f1j.awt.hz",
			"com.f1j.awt.JDKAdapter_2_0", "com.f1j.spreadsheet.Cache",
			"com.f1j.awt.FontProvider", "com.f1j.awt.vd",
			"com.f1j.calc.a5",
			"com.f1j.calc.a6",
			"com.f1j.calc.DistributionFuncs",
			"com.f1j.calc.a7",
			"com.f1j.swing.chart.UIFactory", "com.quavivan.calc.Expr",
			"com.quavivan.calc.Branch", "com.f1j.calc.pro.CalcEngine",
			"com.quavivan.calc.CalcEngine", "com.quavivan.calc.RefOperation",
			"com.f1j.calc.pro.RangeOp", "com.f1j.calc.pro.RangeRefOp",
			"com.f1j.calc.pro.RefValueOp", "", "com.f1j.ss.et",
			"com.f1j.ss.ev", "com.f1j.ss.GRChart",
			"com.f1j.ss.fw", "com.f1j.ss.fx",
			"com.f1j.ss.fy", "com.f1j.ss.f1",
			"com.f1j.ss.f4", "com.f1j.ss.f5",
			"com.f1j.ss.f6", "com.f1j.swing.JChart",
			"com.f1j.mvc.Model", "com.f1j.mvc.c9",
			"com.f1j.calc.a8", "com.f1j.calc.a9", "com.f1j.calc.bb",
			"com.f1j.ss.f7", "com.f1j.ss.f8",
			"com.f1j.ss.f9",
			"com.f1j.swing.chart.wizard.ln",
			"com.f1j.swing.ss.FormatObjectDlg",
			"com.f1j.ss.GRObject",
			"com.f1j.ss.ga",
			"com.f1j.swing.ss.mw", "", "", "", "", "", "",
			"com.f1j.swing.ss.UIFactory", "com.f1j.data.handler.XML",
			"com.f1j.data.b2", "com.f1j.data.adapter.XMLAdapter", "",
			"com.f1j.calc.ba",
			"com.seldelor.util.LocaleInfoFactoryImpl_2",
			"com.f1j.xml.xslt.hw", "com.f1j.swing.tools.RulerUI",
			"com.f1j.swing.tools.BasicRulerUI", "", "",
			"com.f1j.swing.tools.TreeTableModel",
			"com.f1j.data.source.DOM" };

	/**
	 * Not range-checked here; a value outside the array's bounds fails with
	 * ArrayIndexOutOfBoundsException only when newInstance runs.
	 */
	private short id;

	/**
	* A loader of the class of entry id.
	*/
	public Mapper(short id)
	{
		this.id = id;
	}

	/**
	* Create an instance of the class of the entry through its public constructor that takes
	* args; any failure, a missing class included, is thrown.
	*/
	public Object newInstance(Object[] args) throws Exception
	{
		// Class.forName resolves the name on each call, so an unknown class shows up as
		// ClassNotFoundException here, not in the constructor.
		return ReflectUtil.newInstance(Class.forName(m_strMap[id]), args);
	}
}
