package wig;

/**
 * Named as the index calculator type of OverlapFeatureFactory; the factory holds none
 * and computes no overlap with it.
 */
public class WigBufferIndexCalculator {
}
