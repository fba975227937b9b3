package app.channel;

import kotlinx.coroutines.channels.ChannelIterator;

/**
 * A consumer's position in a kotlinx channel.
 */
public final class ChannelCursor {
    public final ChannelIterator iterator;

    public ChannelCursor(ChannelIterator iterator) {
        this.iterator = iterator;
    }
}
