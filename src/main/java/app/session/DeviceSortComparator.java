/*
 * Orders items for sorted lists according to the mode. Mode 0 sorts DeviceItems so the current
 * device comes first, and any other mode sorts Channels by the id ChannelUtils finds for their
 * names, in ascending order.
 */
package app.session;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DeviceSortComparator implements Comparator {
    public final int mode;

    public DeviceSortComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            // The arguments are swapped so true sorts before false. A current first item against a
            // non-current second gives compareValues(false, true) = -1.
            case 0:
                DeviceItem deviceItem = (DeviceItem) second;
                DeviceItem deviceItem2 = (DeviceItem) first;
                return ComparisonsKt.compareValues(deviceItem.isCurrentDevice(), deviceItem2.isCurrentDevice());
            case 1:
                Channel c2 = (Channel) first;
                Channel c1 = (Channel) second;
                return ComparisonsKt.compareValues(ChannelUtils.getChannelIdByName(c2.getName()), ChannelUtils.getChannelIdByName(c1.getName()));
            default:
                Channel channel1 = (Channel) first;
                Channel channel2 = (Channel) second;
                return ComparisonsKt.compareValues(ChannelUtils.getChannelIdByName(channel1.getName()), ChannelUtils.getChannelIdByName(channel2.getName()));
        }
    }
}
