/*
 * Checks that connect parameters survive serialize and unserialize at versions 1 to 4, whether
 * read from an InputStream or through DataInput. It also checks that length() of a default
 * instance matches the bytes it writes.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ClientConnectParmsTest
{
    private static byte[] serialize(ClientConnectParms p) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.serialize(out);
        return out.toByteArray();
    }

    @Test
    public void roundTripsAtEveryVersionThroughBothForms() throws Exception
    {
        // Each version adds a field: a product version from 2 on, broker flow-control events from
        // 3, and the monitor interval from 4. Below version 4 the interval reads back as -999.
        for (short v = 1; v <= 4; v++)
        {
            ClientConnectParms p = new ClientConnectParms(11, 22, 33, 44, 55);
            p.setVersion(v);
            byte[] wire = serialize(p);
            ClientConnectParms a = ClientConnectParms.unserialize(new ByteArrayInputStream(wire));
            // The cast selects the DataInput overload of unserialize. Its result must match the
            // InputStream overload's result, compared by toString.
            ClientConnectParms b = ClientConnectParms.unserialize((java.io.DataInput)new DataInputStream(new ByteArrayInputStream(wire)));
            assertEquals(a.toString(), b.toString());
            assertEquals(v, a.getVersion());
            assertEquals(33, a.getResumeSocketId());
            assertEquals(44, a.getClientResumeSeqNr());
            assertEquals(v >= 2, a.getProductVersion() != null);
            assertEquals(v >= 3, a.supportsBrokerFcEvents());
            assertEquals(v >= 4 ? 55 : -999, a.getClientFCMonitorInterval());
        }
    }

    @Test
    public void nullNameTravelsAsEmptyAndLengthCountsTheWrittenBytes() throws Exception
    {
        ClientConnectParms p = new ClientConnectParms();
        // length() must give exactly the number of bytes serialize writes.
        assertEquals(serialize(p).length, p.length());
        ClientConnectParms q = ClientConnectParms.unserialize(new ByteArrayInputStream(serialize(p)));
        // The default instance's name reads back as empty text in toString, and its product
        // version reads back as null.
        assertTrue(q.toString().contains("Name=,"));
        assertNull(q.getProductVersion());
    }
}
