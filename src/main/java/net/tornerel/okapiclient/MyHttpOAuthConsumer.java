package net.tornerel.okapiclient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * A little trick. We can create our new Consumer, which overrides the
 * timestamp generation method and returns the timestamp with the given offset.
 * The offset can be used to correct the mess with user devices with broken clocks.
 */
class MyHttpOAuthConsumer extends CommonsHttpOAuthConsumer {
    private final int timestamp_offset;

    MyHttpOAuthConsumer(final String consumerKey, final String consumerSecret, final int timestamp_offset) {
        super(consumerKey, consumerSecret);
        this.timestamp_offset = timestamp_offset;
    }

    @Override
    protected String generateTimestamp() {
        // The base value is Unix seconds as a decimal string. For example, 1700000000 with offset
        // -120 signs as 1699999880.
        return String.valueOf(Integer.parseInt(super.generateTimestamp()) + timestamp_offset);
    }
}
