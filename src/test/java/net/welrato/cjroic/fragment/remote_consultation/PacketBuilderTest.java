package net.welrato.cjroic.fragment.remote_consultation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welrato.cjroic.tcp.PacketBuilder;

/** The records the consultation service sends to the agent (command 500) as PacketBuilder lays them out. */
@RunWith(RobolectricTestRunner.class)
public class PacketBuilderTest {

    @Test
    public void recordsAreJoinedEmptyFieldsSentAsNullAndSplitAtTheNetworkSize() {
        ArrayList<String[]> records = new ArrayList<>();
        records.add(new String[]{"RS000001", "", null});
        records.add(new String[]{"a", "b"});
        ArrayList[] packets = PacketBuilder.splitIntoPackets(records);
        assertEquals(Arrays.asList("RS000001*NULL*NULL|a*b|"), packets[0]);
        assertEquals(Arrays.asList(2), packets[1]);

        // the payload: count of strings, 0, byte length, record count, then the first string
        ByteBuffer payload = ByteBuffer.wrap(PacketBuilder.fromLists(packets).toBytes());
        assertEquals(1, payload.getInt());
        assertEquals(0, payload.getInt());
        assertEquals(23, payload.getInt());
        assertEquals(2, payload.getInt());
        byte[] text = new byte[23];
        payload.get(text);
        assertArrayEquals("RS000001*NULL*NULL|a*b|".getBytes(), text);

        // a record that would pass 10240 bytes starts the next packet
        char[] big = new char[6000];
        Arrays.fill(big, 'x');
        records.clear();
        records.add(new String[]{new String(big)});
        records.add(new String[]{new String(big)});
        packets = PacketBuilder.splitIntoPackets(records);
        assertEquals(2, packets[0].size());
        assertEquals(Arrays.asList(1, 1), packets[1]);
    }
}
