/*
 * Series view whose items are ChartSlot rectangles tied to a Marker, which supplies both the index
 * range and the layout. Painting the layout uses the marker's border. Handles mark the top-left
 * corner of every stride-th item plus the bottom-right corner of the last item.
 */
package com.elrevia.chart;

import com.elrevia.chart.ChartSlot;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;

class LineSeriesView extends ChartSeries {
   private short stride;
   Marker source;

   LineSeriesView(ChartPainter painter) {
      super(painter, 24, (short)19, false, true);
   }

   public void fillRange(int[] range) {
      // Reads the marker directly, so setSource must have been called first.
      range[0] = this.source.getStartIndex();
      range[1] = this.source.getEndIndex();
   }

   ChartLayout getLayout() {
      return this.source;
   }

   public void paint(PaintState handles) {
      if (super.count > 0) {
         int index = 0;

         while(true) {
            if (index >= super.count) {
               ChartSlot last = this.getItem(super.count - 1);
               HitTest.addHandle(handles, last.right, last.bottom);
               break;
            }

            ChartSlot slot = this.getItem(index);
            HitTest.addHandle(handles, slot.left, slot.top);
            // A stride of 3 over 7 items marks items 0, 3 and 6 before the last item's corner is
            // added.
            index += this.stride;
         }
      }

   }

   void setStride(int count, int stride) {
      super.ensureCount(count);
      this.stride = (short)stride;
   }

   void setSource(Marker source) {
      this.source = source;
   }

   void paintLayout(DrawContext drawContext) {
      super.context.useMarkerBorder(drawContext, this.source);
   }
}
