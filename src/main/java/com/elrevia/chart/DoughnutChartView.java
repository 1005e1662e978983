/*
 * Builds doughnut slices on top of the pie slice logic. paintOverlay works out a ring width from
 * the plot half-width, the explosion and the hole size, divided by the renderer's count.
 * layoutSlice then builds each slice as the pie's outer arc, left open, and appends an inner arc
 * traced back to the start angle. Labels are placed at the sector's median, and selection handles
 * go on the polygon's ends and middle.
 */
package com.elrevia.chart;

import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;

class DoughnutChartView extends PieChartView {
   private int radius;

   DoughnutChartView(ChartPainter painter) {
      super(painter);
   }

   public boolean supportsType(short type) {
      boolean supported;
      switch(type) {
      case 7:
         supported = true;
         break;
      default:
         supported = false;
      }

      return supported;
   }

   public void paint(PaintState handles) {
      int index = super.count;

      while(index-- > 0) {
         HitTest.addOutline(handles, this.sectorAt(index));
      }

   }

   public void paintItem(PaintState handles, int index) {
      PointArray sector = this.sectorAt(index);
      HitTest.addHandle(handles, sector.x[0], sector.y[0]);
      HitTest.addHandle(handles, sector.x[sector.count - 1], sector.y[sector.count - 1]);
      HitTest.addHandle(handles, sector.x[sector.count / 2], sector.y[sector.count / 2]);
      HitTest.addHandle(handles, sector.x[sector.count / 2 - 1], sector.y[sector.count / 2 - 1]);
      HitTest.addOutline(handles, sector);
   }

   public void paintOverlay(DrawContext drawContext) {
      AxisModel axis = this.getChartData();
      GridLayout layout = this.getRenderer();
      layout.fitBounds(super.plotBounds);
      int explosion = axis.getExplosion();
      // Outer radius after explosion: a half-width of 100 with explosion 25 gives 100 - 2500 / 125
      // = 80. A hole size of 50 and a count of 2 then give a ring width of (80 - 40) / 2 = 20.
      int outer = super.plotBounds.halfWidth() - explosion * super.plotBounds.halfWidth() / (explosion + 100);
      this.radius = (outer - outer * axis.getHoleSize() / 100) / layout.getCount();
      this.paintSlices(drawContext);
   }

   void paintChild(DrawContext drawContext, AngledLabelLayout label, PointArray sector, double angle) {
      label.placeAtMedian(drawContext, sector);
   }

   void layoutSlice(PointArray sector, double startAngle, double sweep, int explosion, int pointExplosion) {
      // The inset is (count - position - 1) ring widths, so position 0 of 2 is inset 20 and the
      // last position 0. Only the last position is shifted by explosion.
      super.layoutSliceFull(sector, startAngle, sweep, explosion, pointExplosion, this.getRenderer().getCount() * this.radius - (this.getPosition() + 1) * this.radius, this.isLast(), false);
      int halfWidth = super.plotBounds.halfWidth();
      int centerX = super.plotBounds.x + super.plotBounds.halfWidth();
      int centerY = super.plotBounds.y + super.plotBounds.halfHeight();
      // The angle step in degrees shrinks as the pie grows, kept between 3 and 12: a half-width of
      // 50 gives 7, and 90 or more gives 3.
      int step = Math.max(3, Math.min(12, 12 - halfWidth / 10));
      // plotBounds has already been shrunk and moved by layoutSliceFull, so the inner arc lies one
      // ring width inside this slice's outer arc.
      int innerRadius = super.plotBounds.halfWidth() - this.radius;

      // trace the inner arc from the end angle back to the start angle
      int delta;
      for(delta = 0; true; delta += step) {
         double angle = startAngle + sweep - (double)delta;
         // The last angle is clamped so the final point lands exactly on the start angle. For
         // example, start 0, sweep 20 and step 7 visit 20, 13, 6 and then 0, after which the
         // method returns.
         double clamped = Math.max(angle, startAngle);
         sector.addPoint((int)((double)centerX + (double)innerRadius * Math.cos(clamped * Math.PI / 180.0D) + 0.5D), (int)((double)centerY + (double)innerRadius * Math.sin(clamped * Math.PI / 180.0D) + 0.5D));
         if (angle <= startAngle) {
            return;
         }
      }
   }
}
