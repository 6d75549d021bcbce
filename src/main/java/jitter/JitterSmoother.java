/*
 * Keeps a running estimate of report delay from a stream of measured delays. The Builder collects
 * alpha, stdWeight and windowSize and passes them to the private constructor. addDelay feeds each
 * sample into both an exponential moving average and a bounded window of recent samples.
 * predictDelay and getMinDelay read that window. All three share the same state and are
 * synchronized, so samples can be added from one thread while predictions are read on another.
 */
package jitter;

import java.util.ArrayDeque;

/**
 * Estimates the delay a HID report queue should hold reports back by, from the measured
 * sent-to-arrival delays: an exponential moving average of the delays plus a multiple of their
 * standard deviation over the last windowSize samples.
 */
public class JitterSmoother {
    public enum SmoothingMethod {
        EMA
    }

    public enum AnalyzerType {
        STD_DEV
    }

    private final double alpha;
    private final double stdWeight;
    private final int windowSize;
    private final ArrayDeque<Long> window = new ArrayDeque<>();
    private double average;
    private boolean hasAverage;

    private JitterSmoother(Builder builder) {
        this.alpha = builder.alpha;
        this.stdWeight = builder.stdWeight;
        this.windowSize = builder.windowSize;
    }

    public synchronized void addDelay(long delay) {
        // The first sample seeds the average directly. After that, with alpha 0.2, an average of
        // 10 and a delay of 20, the new average is 12.
        average = hasAverage ? alpha * delay + (1 - alpha) * average : delay;
        hasAverage = true;
        window.addLast(delay);
        // Only the newest windowSize samples are kept. With a windowSize of 0 the sample is
        // evicted at once, and predictDelay then stays at 0.
        if (window.size() > windowSize) {
            window.removeFirst();
        }
    }

    /**
     * 0 until the first delay is added.
     */
    public synchronized double predictDelay() {
        if (window.isEmpty()) {
            return 0;
        }
        double mean = 0;
        for (long d : window) {
            mean += d;
        }
        mean /= window.size();
        double variance = 0;
        for (long d : window) {
            variance += (d - mean) * (d - mean);
        }
        // This is a population variance, divided by n. For a window of {10, 20} the mean is 15,
        // the variance 25 and the deviation 5, so with an average of 12 and a stdWeight of 1 the
        // prediction is 17.
        variance /= window.size();
        return average + stdWeight * Math.sqrt(variance);
    }

    public synchronized long getMinDelay() {
        // Returns 0 when no delay has been added yet.
        long min = 0;
        boolean first = true;
        for (long d : window) {
            if (first || d < min) {
                min = d;
                first = false;
            }
        }
        return min;
    }

    public static class Builder {
        private double alpha = 0.2;
        private double stdWeight = 1.0;
        private int windowSize = 100;

        public Builder setAlpha(double alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setStdWeight(double stdWeight) {
            this.stdWeight = stdWeight;
            return this;
        }

        public Builder setWindowSize(int windowSize) {
            this.windowSize = windowSize;
            return this;
        }

        public Builder setSmoothingMethod(SmoothingMethod method) {
            return this;
        }

        public Builder setAnalyzerType(AnalyzerType type) {
            return this;
        }

        public JitterSmoother build() {
            return new JitterSmoother(this);
        }
    }
}
