/*
 * Sums negative and non-negative numbers separately, dividing each by a divisor that grows
 * geometrically with its position.
 */
package com.quavivan.calc;

final class DecayAccumulator extends Accumulator {

	double scale;
	double decayedScale;
	double initialScale;
	double decayRate;
	double positiveSum;
	double negativeSum;
	int count;

	void accumulate(double d) {
		if (d < 0.0D) {
			negativeSum -= d / scale;
		} else {
			positiveSum += d / decayedScale;
		}
		scale *= initialScale;
		decayedScale *= decayRate;
		count++;
	}

	void emitResult(Operand operand) {
	}

	void reset() {
		// reset copies the rates, so they must be set first; with decayRate 2, non-negative values
		// are divided by 2, 4, 8 in turn.
		scale = initialScale;
		decayedScale = decayRate;
		positiveSum = negativeSum = 0.0D;
		count = 0;
	}
}
