/*
 * Lays out a category axis and maps each category index to a pixel position along the axis bounds.
 * The number of labels comes from the category count and the stride, and each label is sized
 * within the span of one category. paintContent resets the stride and rebuilds the item count
 * through updateStep. When the data set chooses the stride itself, paintContent keeps raising the
 * stride until getMinGap meets the environment's minimum gap. updateFlags refreshes the
 * betweenCategories flag, which decides whether positions fall on category edges or on their
 * midpoints.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point;
import com.f1j.paint.TextFormat;
import com.seldelor.util.FormatBuffer;

class AxisScaleLayout extends ChartAxisBase {
   /**
    * Copied from the data set in updateFlags. When set, positions go to slot midpoints, updateStep
    * counts a partial last stride group, and a vertical layout reserves no label width.
    */
   private boolean betweenCategories;

   AxisScaleLayout(AxisContext plotArea) {
      super(plotArea);
   }

   void paintContent(DrawContext context) {
      // Overwritten on every paint, so a stride raised by the loop below on an earlier paint does
      // not carry over to the next one.
      this.dataSet.setStride(-1);
      this.updateStep();
      // One more than the whole number of tick intervals: 12 categories with interval 3 give 5,
      // and 13 categories also give 5 because the division truncates.
      this.updateOffsets(this.dataSet.getCategoryCount() / this.dataSet.getTickInterval() + 1, 0);
      if (this.dataSet.isAutoStride()) {
         this.paintGridLines(context);
         this.paintSeries(context, true);

         // raise the stride until the gap between labels reaches the minimum
         while(this.getMinGap() < (this.horizontal ? this.environment.minGapX : this.environment.minGapY)) {
            // Each pass raises the stride by one, then recounts the items and lays the series out
            // again so getMinGap sees the new spacing. For example, 10 categories not between
            // categories give 11 items at stride 1 and 6 at stride 2.
            this.dataSet.setStride(this.getItemStride() + 1);
            this.updateStep();
            this.paintSeries(context, true);
         }
      } else {
         this.paintSeries(context, true);
      }

   }

   boolean isSupported(short type) {
      // Only type 1 is rejected; every other type is accepted.
      return type == 1 ? false : true;
   }

   int scaleToPixel(double value) {
      return this.betweenCategories ? this.midpointAt(value) : this.toPixel(value);
   }

   void layoutItems(DrawContext context, Point size) {
      // Starts at zero, so a hidden axis reports no size, and a visible but disabled axis reports
      // only the label offset.
      size.set(0, 0);
      if (this.visible) {
         if (this.enabled) {
            this.getMaxItemSize(size);
            if (this.horizontal) {
               size.x += this.environment.plotX;
               size.y = 0;
            } else {
               size.y += this.environment.plotY;
               if (this.betweenCategories) {
                  size.x = 0;
               } else {
                  // Keeps half of the widest item width, so 40 becomes 20; between categories it
                  // keeps none.
                  size.x /= 2;
               }
            }
         }

         // The label offset is added in the same direction as the plot margin above, and
         // clampBounds then limits the total.
         int labelOffset = this.getLabelOffset(context, this.model.getLabelStyle());
         if (this.horizontal) {
            size.x += labelOffset;
         } else {
            size.y += labelOffset;
         }

         this.clampBounds(size);
      }
   }

   public int getItemStride() {
      return this.dataSet.getStride();
   }

   int spanAt(double value) {
      // The absolute value is needed because toPixel can count back from an edge, so the next
      // category's position may be the smaller one.
      return Math.abs(this.toPixel(value + 1.0D) - this.toPixel(value));
   }

   int midpointAt(double value) {
      // Adding one before halving rounds the midpoint up: edges at 10 and 15 give 13.
      return (this.toPixel(value) + this.toPixel(value + 1.0D) + 1) / 2;
   }

   int getCount() {
      // Returns a pixel length, the span of the first category slot, not a number of categories.
      return this.spanAt(0.0D);
   }

   int toPixel(double value) {
      int count = this.dataSet.getCategoryCount();
      // Adding half the count before dividing rounds to the nearest pixel. With extent 100 and
      // count 3, value 1 gives (100 + 1) / 3 = 33.67, which truncates to 33, and value 2 gives 67.
      int offset = (int)((value * (double)this.getExtent() + (double)(count / 2)) / (double)count);
      // An axis down the plot (horizontal, its labels beside it) places its categories along y,
      // like its ticks and labels, and one across along x; each runs from the edge where the
      // bars of ChartBarSeries start. The labelsVisible flag flips the direction in which offsets
      // are measured along the axis.
      if (this.horizontal) {
         return this.labelsVisible ? this.bounds.top + offset : this.bounds.bottom - offset;
      } else {
         return this.labelsVisible ? this.bounds.right - offset : this.bounds.left + offset;
      }
   }

   int getSize() {
      // The cross value is truncated to a whole category, so 2.7 uses category 2. The start edge
      // is used even when betweenCategories is set.
      return this.toPixel((double)((int)this.dataSet.getCrossValue()));
   }

   int toPosition(double value, boolean exact) {
      // The exact flag is ignored; every call goes through scaleToPixel.
      return this.scaleToPixel(value);
   }

   int indexToPosition(int index) {
      return this.toPosition((double)index, true);
   }

   int getStep(int index) {
      return this.toPixel((double)index);
   }

   public String getLabel() {
      int stringId;
      switch(this.dataSet.getAxisKind()) {
      case 0:
         stringId = 19;
         break;
      default:
         stringId = 20;
      }

      return this.environment.getLabel(stringId);
   }

   public void updateFlags() {
      super.updateFlags();
      this.betweenCategories = this.dataSet.isBetweenCategories();
   }

   private void updateStep() {
      int itemCount = 0;
      if (this.visible && this.enabled) {
         int count = this.dataSet.getCategoryCount();
         int stride = this.getItemStride();
         itemCount = count / stride;
         if (this.betweenCategories) {
            // Between categories a partial last group still gets a label, so 10 categories at
            // stride 3 give 3 + 1 = 4. Otherwise one extra item is always added, so 9 at stride 3
            // also give 4.
            itemCount += count % stride > 0 ? 1 : 0;
         } else {
            ++itemCount;
         }
      }

      this.setItemCount(itemCount);
   }

   void layoutLabels(DrawContext context, TextFormat format, boolean rotate) {
      if (this.horizontal) {
         format.setRotation(0);
         this.layoutSeries(context, format, rotate);
      } else {
         int angle = 0;
         if (rotate) {
            // try 0, 45 and 90 degrees until the labels have enough room
            while(true) {
               format.setRotation(angle);
               this.layoutSeries(context, format, rotate);
               // 90 degrees is the last try and is kept even if the gap is still too small.
               if (angle == 90) {
                  break;
               }

               // This branch only runs when horizontal is false, so the comparison is always
               // against minGapY.
               if (this.getMinGap() >= (this.horizontal ? this.environment.minGapX : this.environment.minGapY)) {
                  break;
               }

               angle += 45;
            }
         } else {
            this.layoutSeries(context, format, rotate);
         }
      }

   }

   void layoutItem(DrawContext context, TextFormat format, BoundsSink extent, int index) {
      int flags;
      boolean fit;
      boolean widthLimited;
      int maxWidth;
      int maxHeight;
      // A horizontal axis limits label height to the category span and label width to the model's
      // maximum; a vertical axis swaps the two. The orientation picks the text flags, whether text
      // wraps and clips, and which dimension is checked afterwards.
      if (this.horizontal) {
         switch(format.getOrientation()) {
         case 0:
            flags = 33554432;
            fit = true;
            widthLimited = false;
            break;
         case 1:
         case 2:
         case 3:
            flags = 8192;
            fit = true;
            widthLimited = true;
            break;
         default:
            flags = 8192;
            fit = false;
            widthLimited = true;
            break;
         }

         maxWidth = this.getChartModel().getMaxLabelWidth();
         maxHeight = this.spanAt((double)index);
      } else {
         switch(format.getOrientation()) {
         case 0:
            flags = 32768;
            fit = true;
            widthLimited = false;
            break;
         case 1:
         case 2:
         case 3:
            flags = 16777216;
            fit = true;
            widthLimited = true;
            break;
         default:
            flags = 8192;
            fit = false;
            widthLimited = false;
            break;
         }

         maxWidth = this.spanAt((double)index);
         maxHeight = this.getChartModel().getMaxLabelHeight();
      }

      format.setWordWrap(fit);
      format.setClipped(fit);
      // Never below one pixel, so a zero span still gives formatText a 1 by 1 box.
      extent.width = Math.max(1, maxWidth);
      extent.height = Math.max(1, maxHeight);
      FormatBuffer buffer = this.environment.getFormatBuffer();
      this.dataSet.formatLabel(index, buffer);
      context.formatText(buffer, extent, format, flags);
      // measure again with the clipped size when the label is too large
      if (widthLimited) {
         if (extent.width > maxWidth) {
            extent.width = Math.min(extent.width, maxWidth);
            if (fit) {
               context.formatText(buffer, extent, format, 67108864);
            }
         }
      } else if (extent.height > maxHeight) {
         extent.height = Math.min(extent.height, maxHeight);
         if (fit) {
            context.formatText(buffer, extent, format, 67108864);
         }
      }

   }
}
