/*
 * Keeps a Max-Forwards hop count that the constructor and setter hold to 0 through 255, and lowers
 * it by one per hop until it reaches zero.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.InvalidArgumentException;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.TooManyHopsException;

/**
 * The Max-Forwards header: 0 to 255 hops.
 */
public class MaxForwardsHeaderImpl extends BaseHeader implements MaxForwardsHeader {
    private int maxForwards;

    public MaxForwardsHeaderImpl(int maxForwards) throws InvalidArgumentException {
        super("Max-Forwards");
        // Going through the setter means an out-of-range value throws here and no header is made.
        setMaxForwards(maxForwards);
    }

    protected MaxForwardsHeaderImpl(MaxForwardsHeaderImpl other) {
        super(other);
        // No range check is needed here, because every way of setting the source's count checks
        // it.
        this.maxForwards = other.maxForwards;
    }

    @Override
    public MaxForwardsHeaderImpl clone() {
        return new MaxForwardsHeaderImpl(this);
    }

    @Override
    public int getMaxForwards() {
        return maxForwards;
    }

    @Override
    public void setMaxForwards(int maxForwards) throws InvalidArgumentException {
        if (maxForwards < 0 || maxForwards > 255) {
            throw new InvalidArgumentException("invalid Max-Forwards: " + maxForwards);
        }
        this.maxForwards = maxForwards;
    }

    @Override
    public void decrementMaxForwards() throws TooManyHopsException {
        // At 0 the call throws and the count stays 0; for example, 1 becomes 0 on one call, and
        // the next call throws.
        if (maxForwards == 0) {
            throw new TooManyHopsException("Max-Forwards has reached 0");
        }
        maxForwards--;
    }

    @Override
    public boolean equals(Object other) {
        // Only the count is compared, so two headers with the same count are equal.
        return other instanceof MaxForwardsHeaderImpl && maxForwards == ((MaxForwardsHeaderImpl) other).maxForwards;
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return buffer.append(Integer.toString(maxForwards));
    }
}
