/*
 * Tests a UDP receiver under Robolectric by sending real datagrams over loopback and recording
 * each listener callback as a tagged string. SetUp builds a receiver with the "Cmd" prefix and
 * attaches a listener that appends "item:", "intendix:" or "udp:" entries to a shared list.
 * SendAndReceive sends one datagram and polls that list while draining the main looper. TearDown
 * stops the receiver after each test so the next test can bind the same port, and each test calls
 * BeginReceiving before sending.
 */
package at.ralletra.extendixitemreceiver;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtendiXItemReceiverTest
{
    private static final int Port = 47611;
    /**
     * The trailing space belongs to the header, so the item name starts right after it.
     */
    private static final String Item = "Intendix.Board.BoardItem ";

    /**
     * Filled by the listener and emptied oldest-first by SendAndReceive, so each call reads the
     * reply to its own datagram.
     */
    private final List<String> _received = new ArrayList<>();
    private ExtendiXItemReceiver _receiver;

    @Before
    public void SetUp() throws Exception
    {
        _receiver = new ExtendiXItemReceiver("Cmd", RuntimeEnvironment.getApplication());
        _receiver.AttachEventListener(new ExtendiXItemReceiver.OnItemReceivedListener()
        {
            @Override
            public void OnItemReceived(String item)
            {
                _received.add("item:" + item);
            }

            @Override
            public void OnItemUnknownIntendix(String message)
            {
                _received.add("intendix:" + message);
            }

            @Override
            public void OnItemUnknownUDPReceived(String message)
            {
                _received.add("udp:" + message);
            }
        });
    }

    @After
    public void TearDown()
    {
        // EndReceiving throws when the receiver was never started or is already stopped, as in the
        // permission test, so its failure is ignored here.
        try
        {
            _receiver.EndReceiving();
        }
        catch (Exception ignored)
        {
        }
    }

    private String SendAndReceive(String text) throws Exception
    {
        byte[] data = text.getBytes();
        try (DatagramSocket sender = new DatagramSocket())
        {
            sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Port));
        }
        // Waits at most 5 seconds in 10 ms steps; idling the main looper each step lets callbacks
        // posted to the main thread reach the listener.
        long deadline = System.currentTimeMillis() + 5000;
        while (_received.isEmpty() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null on timeout, which makes the caller's assertEquals fail instead of hanging.
        return _received.isEmpty() ? null : _received.remove(0);
    }

    private static void AssertMessageStarts(String messageStart, Exception ex)
    {
        assertTrue(ex.getMessage(), ex.getMessage().startsWith(messageStart));
    }

    @Test
    public void CreatesOnlyForAppWithInternetPermission()
    {
        // The wrapper reports another package name, for which the constructor is expected to fail
        // with a permission message.
        final Context other = new ContextWrapper(RuntimeEnvironment.getApplication())
        {
            @Override
            public String getPackageName()
            {
                return "at.ralletra.nointernet";
            }
        };
        AssertMessageStarts("Check app permissions.", assertThrows(Exception.class, () -> new ExtendiXItemReceiver("Cmd", other)));
    }

    @Test
    public void BeginReceivingReceivesAndRefusesSecondStartOrBusyPort() throws Exception
    {
        _receiver.BeginReceiving(Port);
        assertEquals("udp:ping", SendAndReceive("ping"));
        AssertMessageStarts("The receiver is already running.", assertThrows(Exception.class, () -> _receiver.BeginReceiving(Port)));

        // Holding Port + 1 with a plain socket makes the second receiver's bind fail with "Could
        // not start receiver.".
        try (DatagramSocket busy = new DatagramSocket(Port + 1))
        {
            ExtendiXItemReceiver other = new ExtendiXItemReceiver("Cmd", RuntimeEnvironment.getApplication());
            AssertMessageStarts("Could not start receiver.", assertThrows(Exception.class, () -> other.BeginReceiving(Port + 1)));
        }
    }

    @Test
    public void ItemsWithPrefixGiveNameUpToTerminator() throws Exception
    {
        _receiver.BeginReceiving(Port);
        // The name ends at the first tab or NUL, or at the end of the text; "Cmd_B\0y\tz" gives
        // "Cmd_B" because the NUL comes first.
        assertEquals("item:Cmd_A", SendAndReceive(Item + "Cmd_A\tx"));
        assertEquals("item:Cmd_B", SendAndReceive(Item + "Cmd_B\0y\tz"));
        assertEquals("item:Cmd_C", SendAndReceive(Item + "Cmd_C"));
    }

    @Test
    public void IntendixTextWithoutPrefixIsUnknownIntendix() throws Exception
    {
        _receiver.BeginReceiving(Port);
        // A header followed by a name without the "Cmd" prefix is passed on whole, trailing tab
        // included.
        assertEquals("intendix:" + Item + "Other_A\t", SendAndReceive(Item + "Other_A\t"));
    }

    @Test
    public void OtherUdpTextIsUnknownUdp() throws Exception
    {
        _receiver.BeginReceiving(Port);
        // The prefix without the header is not an item, so the whole text goes to the UDP
        // callback.
        assertEquals("udp:Cmd_A hello", SendAndReceive("Cmd_A hello"));
    }

    @Test
    public void EndReceivingFreesPortAndNeedsStart() throws Exception
    {
        AssertMessageStarts("Start the receiver first.", assertThrows(Exception.class, () -> _receiver.EndReceiving()));
        _receiver.BeginReceiving(Port);
        _receiver.EndReceiving();
        // Binding the same port again succeeds only if EndReceiving released the socket.
        _receiver.BeginReceiving(Port);
    }
}
