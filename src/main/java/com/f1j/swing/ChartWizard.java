package com.f1j.swing;

import com.f1j.spreadsheet.GRChart;
import com.seldelor.util.F1Exception;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The dialog that sets up a chart object: its type, the range its series come from and whether
 * they run in rows. OK sets them through the chart's own setters; a refused range is shown and
 * the dialog stays open.
 */
public class ChartWizard extends JDialog
{
	/** The chart types by their code: the names are listed in code order, 5 has none. */
	static final String[] TYPES = { "Bar", "Line", "Area", "Column", "Stacked bar", null, "Pie", "Doughnut", "Line with markers", "Bubble" };

	JComboBox<String> type = new JComboBox<String>();
	JTextField range = new JTextField(20);
	JCheckBox rows = new JCheckBox("Series in rows");
	JButton ok = new JButton("OK");
	private GRChart chart;

	public ChartWizard(final GRChart chart)
	{
		this.chart = chart;
		setTitle("Chart");
		getContentPane().setLayout(new GridLayout(0, 2, 4, 4));
		for (int i = 0; i < TYPES.length; i++)
		{
			if (TYPES[i] != null)
				type.addItem(TYPES[i]);
		}
		type.setSelectedItem(TYPES[chart.getChartType()]);
		range.setText(chart.getLinkRangeLocal());
		rows.setSelected(chart.isSeriesInRows());
		JButton cancel = new JButton("Cancel");
		add(new JLabel("Chart type"));
		add(type);
		add(new JLabel("Data range"));
		add(range);
		add(rows);
		add(new JLabel());
		add(ok);
		add(cancel);
		ok.addActionListener(e -> apply());
		cancel.addActionListener(e -> dispose());
		pack();
	}

	void apply()
	{
		try
		{
			chart.setLinkRangeText(range.getText(), rows.isSelected());
			chart.setChartType((short) java.util.Arrays.asList(TYPES).indexOf(type.getSelectedItem()));
			dispose();
		}
		catch (F1Exception e)
		{
			JOptionPane.showMessageDialog(this, "The range is not valid: " + e.getMessage());
		}
	}
}
