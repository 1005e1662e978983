/*
 * Lays out and draws a pie by giving each point's x value a share of 360 degrees proportional to
 * total, starting 90 degrees before the chart's start angle. paintOverlay lays out dirty label
 * views and has the renderer place plotBounds. paintSlices then adjusts plotBounds per slice for
 * explosion, builds the sector polygon, places the label at the middle angle and restores the
 * bounds. The stored polygons are reused for hit tests, fills, bounds and handles.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;
import com.seldelor.util.LockableBase;

class PieChartView extends ChartNode {
   private LockableBase sectors;
   BoundsSink plotBounds;
   /**
    * Read from the model's scale in setModel rather than summed from the points. It is the
    * denominator of every sweep, and isInteractive is false unless it is positive.
    */
   double total;

   PieChartView(ChartPainter painter) {
      super(painter);
      this.sectors = new LockableBase();
      this.plotBounds = new BoundsSink();
   }

   public void layoutChildren(BoundsSink bounds) {
      super.layoutChildren(bounds);
      int index = super.count;

      while(index-- > 0) {
         BoundsSink sectorBounds = this.sectorAt(index).getBounds();
         // Each sector's bounds are grown by leftInset in both directions for the union and shrunk
         // back afterwards.
         sectorBounds.inflate(super.context.leftInset, super.context.leftInset);
         bounds.union(sectorBounds);
         sectorBounds.inflate(-super.context.leftInset, -super.context.leftInset);
      }

   }

   public void visit(HitTest hit) {
      for(int i = 0; i < super.count; ++i) {
         // Sectors are tested from index 0 up, and only the first one containing the point
         // receives the hit.
         if (this.sectorAt(i).contains(hit.x, hit.y)) {
            this.dispatchHit(hit, this.getItemAt(i));
            return;
         }
      }

   }

   public boolean supportsType(short type) {
      boolean supported;
      switch(type) {
      case 6:
         supported = true;
         break;
      default:
         supported = false;
      }

      return supported;
   }

   ChartPoint newRenderer(DataPoint point) {
      return new AngledLabelLayout(super.context, point);
   }

   public void paintBackground(DrawContext drawContext) {
      for(int i = 0; i < super.count; ++i) {
         ChartValue value = this.getValueAt(i);
         super.context.useLabelFill(drawContext, value);
         ChartPainter.drawShiftedPolygon(drawContext, this.sectorAt(i));
      }

   }

   public PointArray createDataRecord(int index) {
      return this.sectorAt(index);
   }

   // middle angle of the sector at the given index, in degrees
   double sectorAngle(int index) {
      double sweep = 0.0D;
      double angle = this.getChartData().getStartAngle() - 90;
      DataPointList points = this.getFormatting();

      for(int i = 0; i < super.count; ++i) {
         DataPoint2 point = points.getPoint(i);
         double value = point.getX();
         // Values 1, 1 and 2 with total 4 and start angle 90 give index 1 the angle 0 + 90 + 45 =
         // 135. An index past count yields the end angle plus half the last sweep.
         sweep = 360.0D * (value / this.total);
         if (i == index) {
            break;
         }

         angle += sweep;
      }

      angle += sweep / 2.0D;
      return angle;
   }

   GridLayout getRenderer() {
      return (GridLayout)this.getChart();
   }

   AngledLabelLayout getChildView(int index) {
      return (AngledLabelLayout)this.getRenderer(index);
   }

   BoundsSink getPlotBounds() {
      return this.plotBounds;
   }

   PointArray sectorAt(int index) {
      LockableBase list = this.sectors;
      return (PointArray)(index >= list.count ? null : list.items[index]);
   }

   public void paint(PaintState handles) {
      int index = super.count;

      while(index-- > 0) {
         HitTest.addOutline(handles, this.sectorAt(index));
      }

   }

   public void paintItem(PaintState handles, int index) {
      PointArray sector = this.sectorAt(index);
      int startX = sector.x[0];
      int startY = sector.y[0];
      // Handles go along the first edge from point 0 to point 1, at the last point, and at the
      // midpoint between the first and last points.
      HitTest.addLineHandles(handles, startX, startY, sector.x[1], sector.y[1], true, true);
      int endX = sector.x[sector.count - 1];
      int endY = sector.y[sector.count - 1];
      HitTest.addHandle(handles, endX, endY);
      HitTest.addHandle(handles, startX + (endX - startX) / 2, startY + (endY - startY) / 2);
      HitTest.addOutline(handles, sector);
   }

   public void setModel(ChartModel2 model) {
      super.setModel(model);
      this.total = super.model.getScale();
      this.ensureIdCapacity(this.sectors, super.count);
   }

   public boolean isInteractive() {
      return this.total > 0.0D;
   }

   public void paintOverlay(DrawContext drawContext) {
      this.updateChildren(drawContext);
      // The renderer must place plotBounds before any slice is built from it.
      this.getRenderer().layoutChild(this, this.plotBounds);
      this.paintSlices(drawContext);
   }

   void beginPaint(DrawContext drawContext) {
   }

   void endPaint(DrawContext drawContext) {
   }

   private void updateChildren(DrawContext drawContext) {
      for(int i = 0; i < super.count; ++i) {
         ChartPoint child = this.getChildView(i);
         if (child.isDirty()) {
            child.layout(drawContext);
         }
      }

   }

   void paintChild(DrawContext drawContext, AngledLabelLayout label, PointArray sector, double angle) {
      label.placeAtAngle(drawContext, this.plotBounds, angle);
   }

   void layoutSlice(PointArray sector, double startAngle, double sweep, int explosion, int pointExplosion) {
      this.layoutSliceFull(sector, startAngle, sweep, explosion, pointExplosion, 0, true, true);
   }

   void paintSlices(DrawContext drawContext) {
      AxisModel axis = this.getChartData();
      int explosion = axis.getExplosion();
      double angle = axis.getStartAngle() - 90;
      DataPointList points = this.getFormatting();

      for(int i = 0; i < super.count; ++i) {
         DataPoint2 point = points.getPoint(i);
         double value = point.getX();
         double sweep = 360.0D * (value / this.total);
         PointArray sector = this.sectorAt(i);
         // layoutSlice shrinks and moves plotBounds, so they are saved here and restored below,
         // letting every slice start from the same placed bounds.
         int x = this.plotBounds.x;
         int y = this.plotBounds.y;
         int width = this.plotBounds.width;
         int height = this.plotBounds.height;
         int pointExplosion = this.getValueAt(i).getExplosion();
         this.layoutSlice(sector, angle, sweep, explosion, pointExplosion);
         this.paintChild(drawContext, this.getChildView(i), sector, angle + sweep / 2.0D);
         this.plotBounds.setBounds(x, y, width, height);
         angle += sweep;
      }

   }

   void layoutSliceFull(PointArray sector, double startAngle, double sweep, int explosion, int pointExplosion, int inset, boolean offset, boolean closed) {
      int centerX = 0;
      int centerY = 0;
      boolean exploded = false;
      // With no chart-wide or per-point explosion, the bounds are used unshifted.
      if (explosion > 0 || pointExplosion > 0) {
         centerX = this.plotBounds.x + this.plotBounds.halfWidth();
         centerY = this.plotBounds.y + this.plotBounds.halfHeight();
         // A point counts as separately exploded only when its explosion is set to zero or more
         // and differs from the chart value.
         exploded = pointExplosion > -1 && pointExplosion != explosion;
         // The chart-wide shrink: a half-width of 100 with explosion 25 gives 2500 / 125 = 20
         // pixels.
         int shift = explosion * this.plotBounds.halfWidth() / (explosion + 100);
         // The bounds shrink in every case except a separately exploded point while the chart
         // explosion is 0.
         if (!exploded || explosion != 0) {
            this.plotBounds.inflate(-shift, -shift);
         }

         if (exploded) {
            // The point's explosion is a percentage of the current half-width: 80 at 50 gives 40.
            shift = this.plotBounds.halfWidth() * pointExplosion / 100;
         }

         if (offset) {
            double middle = startAngle + sweep / 2.0D;
            // The slice moves by the shift along its middle angle, using cos for x and sin for y,
            // rounded by adding 0.5.
            this.plotBounds.translate((int)((double)shift * Math.cos(middle * Math.PI / 180.0D) + 0.5D), (int)((double)shift * Math.sin(middle * Math.PI / 180.0D) + 0.5D));
         }
      }

      // The inset is applied after any explosion shift, which DoughnutChartView uses to step
      // inward ring by ring.
      this.plotBounds.inflate(-inset, -inset);
      ChartPainter.buildArc(sector, this.plotBounds, startAngle, sweep, closed);
      if (exploded) {
         // The slope runs from the unshifted centre to the new centre; when constrainMove adjusts
         // plotBounds, the arc is rebuilt from the result.
         double slope = (double)(centerY - (this.plotBounds.y + this.plotBounds.halfHeight()));
         slope /= (double)(centerX - (this.plotBounds.x + this.plotBounds.halfWidth()));
         if (super.context.constrainMove(slope, sector.getBounds(), this.plotBounds)) {
            ChartPainter.buildArc(sector, this.plotBounds, startAngle, sweep, closed);
         }
      }

   }

   /**
    * Returns true when the point lies beyond the anchor, on the side away from the centre. When
    * the anchor shares the centre's x or y, one axis is compared. Otherwise the point must pass,
    * in both x and y, the line through the anchor that is perpendicular to the anchor-to-centre
    * direction. With centre (0,0) and anchor (10,0), the point (12,5) gives true.
    */
   static boolean segmentsIntersect(int anchorX, int anchorY, int x, int y, int centerX, int centerY) {
      boolean result;
      if (anchorX == centerX) {
         result = anchorY < centerY ? y < anchorY : y > anchorY;
      } else if (anchorY == centerY) {
         result = anchorX < centerX ? x < anchorX : x > anchorX;
      } else {
         int lineX = (int)(((double)(anchorY - centerY) / (double)(anchorX - centerX) * (double)(anchorY - y) + (double)anchorX));
         result = anchorX < centerX ? x < lineX : x > lineX;
         if (result) {
            int lineY = (int)(((double)(anchorX - centerX) / (double)(anchorY - centerY) * (double)(anchorX - x) + (double)anchorY));
            result = anchorY < centerY ? y < lineY : y > lineY;
         }
      }

      return result;
   }
}
