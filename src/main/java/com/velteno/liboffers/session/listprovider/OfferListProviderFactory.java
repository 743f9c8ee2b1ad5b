package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Gives the list provider for a rotation algorithm. An unknown algorithm keeps the feed's order.
 */
public final class OfferListProviderFactory {
    private static final Random random = new Random();

    /** Where the next round robin list starts; it moves on by one each time a list is made. */
    private static int roundRobinStart = 0;

    private OfferListProviderFactory() {}

    public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm algorithm) {
        switch (algorithm) {
            case ROUND_ROBIN:
                return new OrderedListProvider() {
                    @Override
                    public void initWithOffers(List<Offer> offers) {
                        super.initWithOffers(offers);
                        if (!this.offers.isEmpty()) {
                            Collections.rotate(this.offers, -(roundRobinStart++ % this.offers.size()));
                        }
                    }
                };
            case COMPLETELY_RANDOM:
                return new OrderedListProvider() {
                    @Override
                    public void initWithOffers(List<Offer> offers) {
                        super.initWithOffers(offers);
                        Collections.shuffle(this.offers, random);
                    }
                };
            case WEIGHTED_RANDOM:
                return new WeightedRandomListProvider();
            case ORDERED_LIST:
            case UNKNOWN:
            default:
                return new OrderedListProvider();
        }
    }

    /** The offers in the order they came. */
    static class OrderedListProvider implements OfferListProvider {
        List<Offer> offers = new ArrayList<Offer>();

        @Override
        public void initWithOffers(List<Offer> offers) {
            this.offers = offers == null ? new ArrayList<Offer>() : new ArrayList<Offer>(offers);
        }

        @Override
        public List<Offer> getOffers() {
            return offers;
        }
    }

    /**
     * Each place is drawn from the offers left, each with a chance in proportion to its weighted
     * priority. Offers without a positive weight come last, in random order.
     */
    static class WeightedRandomListProvider extends OrderedListProvider {
        @Override
        public void initWithOffers(List<Offer> offers) {
            super.initWithOffers(offers);
            List<Offer> left = this.offers;
            List<Offer> ordered = new ArrayList<Offer>(left.size());
            while (!left.isEmpty()) {
                double total = 0;
                for (Offer offer : left) {
                    total += weight(offer);
                }
                int chosen = random.nextInt(left.size());
                if (total > 0) {
                    double draw = random.nextDouble() * total;
                    for (chosen = 0; chosen < left.size() - 1 && (draw -= weight(left.get(chosen))) >= 0; chosen++);
                    while (weight(left.get(chosen)) == 0) {
                        chosen--;
                    }
                }
                ordered.add(left.remove(chosen));
            }
            this.offers = ordered;
        }

        private static double weight(Offer offer) {
            Double weight = offer.getWeightedPriority();
            return weight == null || weight < 0 ? 0 : weight;
        }
    }
}
