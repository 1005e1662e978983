/*
 * Drags one pie slice along its middle angle and, on release, stores how far it moved as that
 * point's explosion. beginDrag records the anchor and clears the applied offset. Each onDrag takes
 * the live sector polygon from the parent view and saves a copy, then projects the pointer's move
 * onto the slice direction. tryMove translates the polygon while it stays inside the chart margins
 * and on its own side of the centre. The change is shown as an XOR outline or by a full repaint.
 */
package com.elrevia.chart;

import com.f1j.mvc.SheetView;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PointArray;
import com.seldelor.util.Obj;

class PieSliceDragHandler extends Obj implements HitResult {
   /**
    * Offset already applied to the polygon since beginDrag; each move translates only by the
    * difference to the new target.
    */
   private int offsetX;
   private int offsetY;
   private PointArray startBounds;
   private PointArray currentBounds;
   private int anchorX;
   private int anchorY;
   private DataPoint owner;
   private HitQuery chartHost;
   private ChartPainter chartModel;
   private boolean moved;

   PieSliceDragHandler(ChartElement element, HitQuery host) {
      this.owner = (DataPoint)element;
      this.chartHost = host;
      this.chartModel = this.chartHost.getPainter();
      this.startBounds = new PointArray();
   }

   public void onDrag(int x, int y) {
      // This is the view's own polygon, so tryMove changes it in place, while startBounds keeps
      // the shape from before this move.
      this.currentBounds = ((PieChartView)this.owner.parent).sectorAt(this.owner.getIndex());
      this.startBounds.copyFrom(this.currentBounds);
      this.updateOffset(x, y);
      if (!this.startBounds.sameAs(this.currentBounds)) {
         if (!SheetView.immediateRepaint) {
            // In XOR mode, drawing the previous outline again erases it; moved skips that erase on
            // the first draw after beginDrag.
            this.refreshHandle();
         } else {
            this.chartHost.getView().repaintAll();
         }
      }

   }

   public void onRelease() {
      BoundsSink bounds = ((PieChartView)this.owner.parent).getPlotBounds();
      int centerX = bounds.x + bounds.halfWidth();
      bounds = ((PieChartView)this.owner.parent).getPlotBounds();
      int centerY = bounds.y + bounds.halfHeight();
      int radius = ((PieChartView)this.owner.parent).getPlotBounds().halfWidth();
      int explosion = this.chartModel.getFontFamily().getExplosion();
      int shift = explosion * radius / (explosion + 100);
      int handleX = this.getHandleX();
      int handleY = this.getHandleY();
      double distance = Math.sqrt((double)((handleX - centerX) * (handleX - centerX) + (handleY - centerY) * (handleY - centerY)));
      distance *= 100.0D;
      // Distance as a percentage of the unexploded radius: radius 100 and explosion 25 give a
      // shift of 20, so a handle 40 pixels from the centre becomes 40 * 100 / 80 = 50.
      distance /= (double)(radius - shift);
      this.owner.value.setExplosion((int)(distance + 0.5D));
      this.chartModel.invalidatePlot();
      this.chartHost.getView().repaintAll();
      if (!SheetView.immediateRepaint) {
         this.chartHost.getView().flush();
      }

   }

   private double computeRadialOffset() {
      BoundsSink bounds = ((PieChartView)this.owner.parent).getPlotBounds();
      int centerX = bounds.x + bounds.halfWidth();
      bounds = ((PieChartView)this.owner.parent).getPlotBounds();
      int centerY = bounds.y + bounds.halfHeight();
      int radius = ((PieChartView)this.owner.parent).getPlotBounds().halfWidth();
      int explosion = this.chartModel.getFontFamily().getExplosion();
      double ringRadius = (double)radius;
      double scaled = (double)(explosion * radius);
      ringRadius -= scaled / (double)(explosion + 100);
      // Measured from the polygon point a quarter of the way along the outline. With radius 100
      // and explosion 0, a point 130 pixels from the centre gives an offset of 30.
      int mid = this.currentBounds.count / 4;
      ringRadius = Math.sqrt((double)((this.currentBounds.x[mid] - centerX) * (this.currentBounds.x[mid] - centerX) + (this.currentBounds.y[mid] - centerY) * (this.currentBounds.y[mid] - centerY))) - ringRadius;
      return ringRadius;
   }

   public ChartElement getOwner() {
      return this.owner;
   }

   public int getCursorType() {
      return 32;
   }

   private int getHandleX() {
      int handleX = 0;
      if (this.owner.value.getChartType() == 6) {
         // For chart type 6 the handle is the polygon's first point. Other types place it at the
         // radial offset from the centre along the slice's middle angle.
         handleX = this.currentBounds.x[0];
      } else {
         BoundsSink bounds = ((PieChartView)this.owner.parent).getPlotBounds();
         int centerX = bounds.x + bounds.halfWidth();
         double offset = this.computeRadialOffset();
         offset *= Math.cos(((PieChartView)this.owner.parent).sectorAngle(this.owner.getIndex()) * Math.PI / 180.0D);
         offset += (double)centerX;
         handleX = (int)(offset + 0.5D);
      }

      return handleX;
   }

   private int getHandleY() {
      int handleY = 0;
      if (this.owner.value.getChartType() == 6) {
         handleY = this.currentBounds.y[0];
      } else {
         BoundsSink bounds = ((PieChartView)this.owner.parent).getPlotBounds();
         int centerY = bounds.y + bounds.halfHeight();
         double offset = this.computeRadialOffset();
         offset *= Math.sin(((PieChartView)this.owner.parent).sectorAngle(this.owner.getIndex()) * Math.PI / 180.0D);
         offset += (double)centerY;
         handleY = (int)(offset + 0.5D);
      }

      return handleY;
   }

   private void refreshHandle() {
      DragState view = this.chartHost.getView();
      if (view.isActive()) {
         DrawContext graphics = view.graphics;
         graphics.setXorMode();
         if (this.moved) {
            graphics.drawOutline(this.startBounds);
         }

         graphics.drawOutline(this.currentBounds);
         this.moved = true;
      }

   }

   private boolean tryMove(double angle, int dx, int dy) {
      BoundsSink bounds = this.currentBounds.getBounds();
      boolean allowed = true;
      // The moved polygon's bounds must stay inside the chart's bounds less plotX and plotY on
      // each side.
      if (bounds.x + dx >= ((BoundsSink)this.chartModel).x + this.chartModel.plotX && bounds.x + dx + bounds.width <= ((BoundsSink)this.chartModel).x + ((BoundsSink)this.chartModel).width - this.chartModel.plotX && bounds.y + dy >= ((BoundsSink)this.chartModel).y + this.chartModel.plotY && bounds.y + dy + bounds.height <= ((BoundsSink)this.chartModel).y + ((BoundsSink)this.chartModel).height - this.chartModel.plotY) {
         allowed = true;
      } else {
         allowed = false;
      }

      if (allowed) {
         BoundsSink plotBounds = ((PieChartView)this.owner.parent).getPlotBounds();
         int centerX = plotBounds.x + plotBounds.halfWidth();
         plotBounds = ((PieChartView)this.owner.parent).getPlotBounds();
         int centerY = plotBounds.y + plotBounds.halfHeight();
         int handleX = this.getHandleX();
         int handleY = this.getHandleY();
         // the slice may not be pulled past the centre of the pie
         if (Math.cos(angle * Math.PI / 180.0D) >= 0.0D && handleX + dx < centerX) {
            allowed = false;
         } else if (Math.cos(angle * Math.PI / 180.0D) < 0.0D && handleX + dx > centerX) {
            allowed = false;
         } else if (Math.sin(angle * Math.PI / 180.0D) >= 0.0D && handleY + dy < centerY) {
            allowed = false;
         } else if (Math.sin(angle * Math.PI / 180.0D) < 0.0D && handleY + dy > centerY) {
            allowed = false;
         }

         if (!allowed) {
            // A blocked move shifts the polygon by the handle's distance to the centre. Because it
            // then returns false, the caller keeps the old offsets.
            this.currentBounds.translate(centerX - handleX, centerY - handleY);
         }
      }

      if (allowed) {
         this.currentBounds.translate(dx, dy);
      }

      return allowed;
   }

   private void updateOffset(int x, int y) {
      double angle = ((PieChartView)this.owner.parent).sectorAngle(this.owner.getIndex());
      BoundsSink bounds = ((PieChartView)this.owner.parent).getPlotBounds();
      int centerX = bounds.x + bounds.halfWidth();
      bounds = ((PieChartView)this.owner.parent).getPlotBounds();
      int centerY = bounds.y + bounds.halfHeight();
      int radius = ((PieChartView)this.owner.parent).getPlotBounds().halfWidth();
      int edgeX = centerX + (int)((double)radius * Math.cos(angle * Math.PI / 180.0D) + 0.5D);
      int edgeY = centerY + (int)((double)radius * Math.sin(angle * Math.PI / 180.0D) + 0.5D);
      double distance = 0.0D;
      if (edgeY == centerY) {
         distance = (double)Math.abs(x - this.anchorX);
      } else if (edgeX == centerX) {
         distance = (double)Math.abs(y - this.anchorY);
      } else {
         double slope = (double)(edgeX - centerX) / (double)(edgeY - centerY);
         // The absolute projection of the pointer's move from the anchor onto the slice direction,
         // using the line through the anchor whose normal points along that direction. When the
         // direction is exactly horizontal or vertical, a plain x or y difference is used instead.
         distance = Math.abs(slope * (double)x + (double)y + ((double)(this.anchorX * (centerX - edgeX)) / (double)(edgeY - centerY) - (double)this.anchorY)) / Math.sqrt(slope * slope + 1.0D);
      }

      // A move back toward the centre becomes a negative distance.
      if (!PieChartView.segmentsIntersect(this.anchorX, this.anchorY, x, y, centerX, centerY)) {
         distance = -distance;
      }

      int dx = (int)(distance * Math.cos(angle * Math.PI / 180.0D) + 0.5D);
      int dy = (int)(distance * Math.sin(angle * Math.PI / 180.0D) + 0.5D);
      // Only the change from the last accepted offset is applied; for example, a target of 30
      // after 10 moves the polygon 20.
      if (this.tryMove(angle, dx - this.offsetX, dy - this.offsetY)) {
         this.offsetX = dx;
         this.offsetY = dy;
      }

   }

   public void beginDrag(int x, int y) {
      this.offsetY = 0;
      this.offsetX = 0;
      this.anchorX = x;
      this.anchorY = y;
      // moved is only used for XOR drawing, so it is reset only when the view does not repaint
      // immediately.
      if (!SheetView.immediateRepaint) {
         this.moved = false;
      }

   }
}
