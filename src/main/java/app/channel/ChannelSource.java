package app.channel;

import kotlinx.coroutines.channels.ReceiveChannel;

/**
 * The consumer's end of a kotlinx channel.
 */
public final class ChannelSource {
    public final ReceiveChannel channel;

    public ChannelSource(ReceiveChannel channel) {
        this.channel = channel;
    }
}
