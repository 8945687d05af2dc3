/*
 * Pushes mgrams from the in-process Broker to a connected client and checks what the listener does
 * with each one. The cases cover completing jobs by tracking number, queueing in the
 * MessageSorter, flow control, QOP and marks, dropping a channel or the whole connection, resuming
 * a fault-tolerant session, and history dumps. The helpers build plain and operation mgrams and
 * their binary payloads. sync() relies on the listener handling channel 0 in order: once its
 * marker job completes, everything sent before the marker has been handled. The After method
 * resets the static diagnostic flag and the log so they cannot affect later tests.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * What the stand-in pushes reaches the listener's handlers.
 */
public class ReceiveTest extends BrokerTestBase
{
    private static final MgramFactory F = MgramFactory.getMgramFactory();

    @After
    public void resetSettings()
    {
        SessionConfig.DIAG_MGRAM_HISTORY = false;
        SessionConfig.setLog(null);
    }

    private static IMgram mgram(int type, int channel, long tracking, byte[] body)
    {
        // The tracking number decides which registered Job a reply completes.
        IMgram m = F.buildMgram((byte)type, channel, body);
        m.setTrackingNum(tracking);
        return m;
    }

    private static IMgram op(int opType, byte[] payload, IMgram... inner)
    {
        return F.buildOperationMgram((short)opType, new LinkedList(Arrays.asList(inner)), payload, 0);
    }

    private static byte[] payload(Object... values) throws IOException
    {
        // Each value is written in DataOutput form according to its Java type: Boolean, UTF
        // string, int, or otherwise a byte. Any other type fails the cast to Byte.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Object v : values)
        {
            if (v instanceof Boolean) { d.writeBoolean((Boolean)v); }
            else if (v instanceof String) { d.writeUTF((String)v); }
            else if (v instanceof Integer) { d.writeInt((Integer)v); }
            else { d.writeByte((Byte)v); }
        }
        return b.toByteArray();
    }

    private static Job expect(Connection c, long tracking)
    {
        Job j = new Job();
        // The job is registered before anything is sent, so the reply cannot arrive before there
        // is a job for it to complete.
        c.addJob(tracking, j);
        return j;
    }

    /** Returns once the listener has handled all that was sent before on channel 0. */
    private void sync(Connection c) throws Exception
    {
        // Tracking number 999 is used by no other job in these tests. The type-3 mgram carrying it
        // completes j with status 0 only after every earlier channel-0 mgram has been handled.
        Job j = expect(c, 999);
        m_broker.send(mgram(3, 0, 999, null));
        assertEquals(0, j.waitForStatus(5000));
    }

    private static void poll(BooleanSupplier done) throws InterruptedException
    {
        // Checks up to 500 times, 10 ms apart, so about 5 seconds pass before the final assert
        // decides.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test(timeout = 20000)
    public void repliesCompleteTheJobOfTheirTrackingNumber() throws Exception
    {
        Connection c = connect(startBroker(), "app");
        // Each type is sent as a reply with tracking number 100+i, so type 14, for example, must
        // complete job 101 with status 0.
        int[] types = {3, 14, 20, 8, 23, 32, 33};
        for (int i = 0; i < types.length; i++)
        {
            Job j = expect(c, 100 + i);
            IMgram m = mgram(types[i], 0, 100 + i, null);
            m.setReply();
            m_broker.send(m);
            assertEquals("type " + types[i], 0, j.waitForStatus(5000));
        }
        // a ping reply completes a Publication and puts any other job back
        Job plain = expect(c, 7);
        Job pub = new Publication();
        c.addJob(8, pub);
        m_broker.send(F.buildPingReply(F.buildPingRequest(7)));
        m_broker.send(F.buildPingReply(F.buildPingRequest(8)));
        assertEquals(0, pub.waitForStatus(5000));
        // removeJob hands back the same job, which shows that job 7 stayed registered and still
        // PENDING after its ping reply.
        assertSame(plain, c.removeJob(7));
        assertEquals(Job.PENDING, plain.waitForStatus(0));

        Job rejected = expect(c, 9);
        // Operation 30 carries the payload true, "no room", -45 and wraps a type-2 mgram tracked
        // as 9. Job 9 fails with the payload's code, -45.
        m_broker.send(op(30, payload(true, "no room", -45), mgram(2, 0, 9, null)));
        assertEquals(-45, rejected.waitForStatus(5000));
    }

    @Test(timeout = 20000)
    public void messagesWrappedMessagesAndBatchesReachTheSorter() throws Exception
    {
        Connection c = connect(startBroker(), "app");
        MessageSorter s = c.getMsgSorter();
        for (int type : new int[] {2, 12})
        {
            // Types 2 and 12 both go straight into the sorter with their type unchanged.
            m_broker.send(mgram(type, 0, 0, null));
            assertEquals(type, s.take(5000).getMgram().getType());
        }
        // Operation 25 unwraps its inner mgram. A guaranteed wrapper passes its guarantee and
        // tracking number 41 on to the inner mgram, while a wrapper without a guarantee leaves the
        // inner mgram marked reliable.
        IMgram wrapper = op(25, null, mgram(2, 0, 0, null));
        wrapper.setGuarenteed(41);
        m_broker.send(wrapper);
        IMgram m = s.take(5000).getMgram();
        assertTrue(m.isGuarenteed());
        assertEquals(41, m.getTrackingNum());
        m_broker.send(op(25, null, mgram(2, 0, 0, null)));
        assertTrue(s.take(5000).getMgram().isReliable());

        // atomic batch of 10, 20 and 30 bytes; the first sub-mgram has a sideband of its own
        LinkedList subs = new LinkedList();
        for (int n = 1; n <= 3; n++)
        {
            subs.add(mgram(2, 0, 0, new byte[10 * n]));
        }
        ((IMgram)subs.getFirst()).createSidebandDataIfNeeded();
        ((IMgram)subs.getFirst()).getSidebandData().getProperties().put("k", "v");
        // true makes the batch atomic. The batch's guarantee and its sideband property are passed
        // on to the sub-mgrams when the batch is split.
        IMgram batch = F.buildBatchMgram(true, subs, 0);
        batch.setGuarenteed(42);
        batch.createSidebandDataIfNeeded();
        batch.getSidebandData().getProperties().put("JMSXUserID", "bob");
        m_broker.send(batch);
        sync(c);
        // The sorter counts 10 + 20 + 30 = 60 bytes for the batch.
        assertEquals(60, s.getQueuedBytes());
        for (int n = 1; n <= 3; n++)
        {
            Envelope e = s.take(0);
            Hashtable props = e.getMgram().getSidebandData().getProperties();
            // Only the last envelope has the batch's length of 60, tracking number 42 and no
            // reliable flag. The first two have length 0 and are reliable. JMSXUserID reaches all
            // three, but k reaches only the first.
            assertEquals(n < 3 ? 0 : 60, e.length());
            assertEquals("bob", props.get("JMSXUserID"));
            assertEquals(n == 1 ? "v" : null, props.get("k"));
            assertEquals(n < 3, e.getMgram().isReliable());
            assertEquals(n < 3 ? 0 : 42, e.getMgram().getTrackingNum());
        }
    }

    @Test(timeout = 20000)
    public void flowControlPtpQopAndMarksTakeEffect() throws Exception
    {
        Connection c = connect(startBroker(), "app");
        // A type-6 mgram with a one-byte body switches on flow control in the client's sender, as
        // asserted after sync.
        m_broker.send(mgram(6, 0, 0, new byte[] {1}));
        // Each of types 18, 19 and 37 sets the PTP flow-control state of its subject to its own
        // type number, for example q19 to 19.
        for (int type : new int[] {18, 19, 37})
        {
            IMgram m = mgram(type, 0, 0, null);
            m.setSubject("q" + type);
            m_broker.send(m);
        }
        // Operation 26 with the payload dest and 2 stores QOP 2 for destination dest in the QOP
        // cache.
        m_broker.send(op(26, payload("dest", (byte)2)));
        sync(c);
        assertTrue(c.getClientSender().isFlowControlled());
        PTPFlowControlHandler h = (PTPFlowControlHandler)c.getConnectionInfo().getPTPFlowControlHandler();
        for (int type : new int[] {18, 19, 37})
        {
            assertEquals(type, h.getState("q" + type));
        }
        assertEquals(2, c.getQopCache().getQop("dest"));

        // a mark holds the listener while the sorter holds more than the mark size
        c.setMarkSize(5);
        for (int type : new int[] {5, 16, 22})
        {
            m_broker.send(mgram(2, 0, 0, new byte[10]));
            m_broker.send(mgram(type, 0, 0, null));
            Job after = expect(c, type);
            m_broker.send(mgram(3, 0, type, null));
            // The job is still PENDING after 200 ms, which shows the reply sent after the mark has
            // not been handled. Taking the message releases the listener, and the reply then
            // completes the job.
            assertEquals("mark " + type, Job.PENDING, after.waitForStatus(200));
            assertNotNull(c.getMsgSorter().take(5000));
            assertEquals(0, after.waitForStatus(5000));
        }
    }

    @Test(timeout = 20000)
    public void unexpectedAndErrorMgramsDropTheirChannelOrTheConnection() throws Exception
    {
        String url = startBroker();
        Connection c = connect(url, "app");
        Connection[] channels = {c.createChannel(), c.createChannel(), c.createChannel()};
        // Channel 1 gets a type-1 mgram, channel 2 gets the unknown type 99, and channel 3 gets an
        // error mgram. Each of these drops only its own channel, with -20, while channel 0 stays
        // connected.
        m_broker.send(mgram(1, 1, 0, null));
        m_broker.send(mgram(99, 2, 0, null));
        m_broker.send(F.buildErrorMgram(-33, 0, null, 3));
        sync(c);
        for (Connection ch : channels)
        {
            assertFalse(ch.isConnected());
            assertEquals(-20, ch.getErrorCode());
        }
        assertTrue(c.isConnected());
        // An error mgram on channel 0 ends the whole connection with the mgram's own code, -33.
        m_broker.send(F.buildErrorMgram(-33, 0, null, 0));
        poll(() -> !c.isConnected());
        assertEquals(-33, c.getErrorCode());

        Connection d = connect(url, "app");
        // An error mgram carrying -20 ends the connection with -5 instead.
        m_broker.send(F.buildErrorMgram(-20, 0, null, 0));
        poll(() -> !d.isConnected());
        assertEquals(-5, d.getErrorCode());
    }

    @Test(timeout = 20000)
    public void channelsShareOneSocket() throws Exception
    {
        Connection c = connect(startBroker(), "app");
        Connection ch = c.createChannel();
        m_broker.send(mgram(2, 1, 0, null));
        // A channel-1 message goes to the channel's own sorter, not to the parent's.
        assertEquals(1, ch.getMsgSorter().take(5000).getMgram().getChannel());
        ch.disconnect();
        // Once the channel is disconnected, its traffic is dropped. The parent still gets its
        // channel-0 message, the closed channel's sorter stays empty, and the shared socket stays
        // connected.
        m_broker.send(mgram(2, 1, 0, null));
        m_broker.send(mgram(2, 0, 0, null));
        assertEquals(0, c.getMsgSorter().take(5000).getMgram().getChannel());
        assertNull(ch.getMsgSorter().take(0));
        assertTrue(c.isConnected());
    }

    @Test(timeout = 20000)
    public void droppedSocketEndsTheSessionOrResumesIt() throws Exception
    {
        String url = startBroker();
        Connection plain = connect(url, "plain");
        Connection plainChannel = plain.createChannel();
        Connection ft = new Connection(url, "user1", "password1", "ft");
        ft.setFaultToleranceEnabled(true);
        ft.setLoadBalancingEnabled(true);
        ft.connect();
        Connection ftChannel = ft.createChannel();
        long id = ft.getSocketId();
        ClientSender old = ft.getClientSender();
        // Closing every client socket from the broker's side ends the plain connection and its
        // channel with -5, while the fault-tolerant connection reconnects.
        m_broker.dropClients();
        // Resumption is complete once the client has a new sender and has left its recovery state.
        poll(() -> !plain.isConnected() && ft.getClientSender() != old && !ft.inRecoveryState());
        assertEquals(-5, plain.getErrorCode());
        assertFalse(plainChannel.isConnected());
        assertEquals(-5, plainChannel.getErrorCode());
        assertTrue(ft.isConnected());
        // The socket id survives the reconnect because the client sends it as its resume id and
        // the broker reuses any id it has already issued. The channel shares the same id.
        assertEquals(id, ft.getSocketId());
        assertEquals(id, ftChannel.getSocketId());
        // Messages reach both the connection and its channel over the resumed link.
        m_broker.send(mgram(2, 0, 0, null));
        assertNotNull(ft.getMsgSorter().take(5000));
        m_broker.send(mgram(2, 1, 0, null));
        assertEquals(1, ftChannel.getMsgSorter().take(5000).getMgram().getChannel());
    }

    @Test(timeout = 20000)
    public void mgramHistoryIsDumpedOnCorruptionAndOnRequest() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        SessionConfig.setLog(new PrintStream(log, true));
        // The history dumps depend on DIAG_MGRAM_HISTORY being set, and they are written to the
        // log set above.
        SessionConfig.DIAG_MGRAM_HISTORY = true;
        Connection c = connect(startBroker(), "app");
        c.createChannel();
        m_broker.send(F.buildPingRequest(0));
        m_broker.send(mgram(1, 1, 0, null));
        // The type-1 mgram on channel 1 is the corruption case, and the diagnostic operation sent
        // to the client is the request case. sync makes sure both have been handled before the log
        // is read.
        m_broker.send(F.buildDiagnosticOpMgram((short)0, 0));
        sync(c);
        String text = log.toString();
        assertTrue(text, text.contains("Listener History Dump"));
        assertTrue(text, text.contains("\nuser1/app#0 type=1 channel=1"));
        // Later searches start from the sender dump's header, so the sent lines must be found in
        // the sender dump and not in the listener dump.
        int at = text.indexOf("Sender History Dump");
        assertTrue(text, at >= 0);
        // the answer to the ping request, and the request for the broker's dump
        assertTrue(text, text.indexOf("sent user1/app#0 type=0 channel=0 flags=0x2", at) > 0);
        assertTrue(text, text.indexOf("sent user1/app#0 type=25", at) > 0);
    }
}
