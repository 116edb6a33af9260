/*
 * Listens for UDP datagrams on a background thread and hands each one to a listener on the main
 * thread. Each datagram is sorted into one of three cases: a board item carrying the configured
 * prefix, a board message without that prefix, or an unrelated datagram. The constructor checks
 * the INTERNET permission and builds a Handler on the main looper. BeginReceiving opens the socket
 * with a short read timeout and starts the loop, and EndReceiving clears the shared volatile flag,
 * waits briefly and closes the socket. One buffer and one packet are reused for every datagram,
 * and a listener must be attached before data arrives, since the posted callbacks call it
 * directly.
 */
package at.ralletra.extendixitemreceiver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ExtendiXItemReceiver
{
    // Magic
    private static final String Tag = "ExtendiXItemReceiver";
    /**
     * A datagram is treated as a board message only if its text contains this string anywhere.
     */
    private static final String IntendixItem = "Intendix.Board.BoardItem";
    private static final String IntendixTerminatorSim = "\t";
    private static final char[] TerminatorRunning = {'\0'};
    /**
     * A one-character string holding the NUL character; the item name ends at the first tab or NUL
     * after the prefix.
     */
    private static final String IntendixTerminatorRunning = String.copyValueOf(TerminatorRunning);
    /**
     * DatagramSocket truncates datagrams longer than this many bytes, so longer messages lose
     * their tail.
     */
    private static final int BufferSize = 1024;

    // General
    private int timeOutMillis = 500; // Check for socket closed on a regular interval

    private DatagramSocket _socket = null;
    private DatagramPacket _packet = null;
    /**
     * Volatile so that the receiving thread sees the false written by EndReceiving on another
     * thread.
     */
    private volatile boolean _isReceiving = false;
    private String _message;
    private Handler _mainHandler = null;
    private OnItemReceivedListener _eventListener;
    private String _itemPrefix;
    private Thread _receivingThread = null;

    private byte[] receiveBuffer = null;

    public ExtendiXItemReceiver(String itemPrefix, Context applicationContext) throws Exception
    {
        _itemPrefix = itemPrefix;
        _mainHandler = new Handler(applicationContext.getMainLooper());

        // Check permission
        PackageManager packageManager = applicationContext.getPackageManager();
        int hasPermission = packageManager.checkPermission(Manifest.permission.INTERNET,
                applicationContext.getPackageName());

        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            throw new Exception("Check app permissions. INTERNET permission is required to receive commands from intendiX.");
        }
    }

    public void AttachEventListener(OnItemReceivedListener listener)
    {
        _eventListener = listener;
    }

    public void BeginReceiving(int port) throws Exception
    {
        if (_isReceiving)
        {
            throw new Exception("The receiver is already running.");
        }

        try
        {
            _socket = new DatagramSocket(port);
            _socket.setReuseAddress(true);
            // Makes receive return at least every 500 ms, so the loop re-checks the flag even when
            // no data arrives; each timeout surfaces as an exception that the loop logs.
            _socket.setSoTimeout(timeOutMillis);

            receiveBuffer = new byte[BufferSize];
            _packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);

            // Start receiving UDP responses
            _isReceiving = true;
            _receivingThread = new Thread(_doReceive);
            _receivingThread.start();
        }
        catch (Exception ex)
        {
            // Any setup failure, such as a port already in use, is rethrown with this message plus
            // the cause's text.
            throw new Exception("Could not start receiver. Check if the configured port is valid (<1023). " + ex.getMessage());
        }
    }

    public void EndReceiving() throws Exception
    {
        if (!_isReceiving)
        {
            throw new Exception("Start the receiver first.");
        }

        try
        {
            // Stop loop
            _isReceiving = false;
            // Waits at most one timeout period for the loop to notice the cleared flag before the
            // socket is closed under it.
            _receivingThread.join(timeOutMillis);

            // Close socket connection
            _socket.close();
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to terminate the receiver.");
        }
    }

    private String GetItemNameFromReceivedMessage(String message)
    {
        int startIndex = message.indexOf(_itemPrefix);
        // Only called after the message is known to contain the prefix, so startIndex is not
        // negative; the prefix itself stays part of the returned name.
        String messageRest = message.substring(startIndex, message.length());

        int endIndexSim = messageRest.indexOf(IntendixTerminatorSim);
        int endIndexRunning = messageRest.indexOf(IntendixTerminatorRunning);

        if (endIndexSim < 0)
        {
            endIndexSim = messageRest.length();
        }
        if (endIndexRunning < 0)
        {
            endIndexRunning = messageRest.length();
        }

        String itemName;

        // The earlier terminator wins, and a missing one counts as the end of the string. For
        // example, with prefix "P_" and message "x P_A\ty", the tab is at 3 and NUL is absent (4),
        // so "P_A" is returned.
        if (endIndexRunning < endIndexSim)
        {
            itemName = messageRest.substring(0, endIndexRunning);
        }
        else
        {
            itemName = messageRest.substring(0, endIndexSim);
        }

        return itemName;
    }

    Runnable _doReceive = new Runnable()
    {
        @Override
        public void run()
        {
            while (_isReceiving)
            {
                try
                {
                    // Read UDP response
                    _socket.receive(_packet);

                    // Process received response
                    _message = new String(receiveBuffer, 0, _packet.getLength());
                    // A final local copy is captured by the posted runnables, because _message is
                    // overwritten by the next datagram before they run.
                    final String message = _message;

                    if (message.contains(IntendixItem))
                    {
                        if (message.contains(_itemPrefix))
                        {
                            _mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _eventListener.OnItemReceived(GetItemNameFromReceivedMessage(message));
                                }
                            });
                        }
                        else
                        {
                            _mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _eventListener.OnItemUnknownIntendix(message);
                                }
                            });
                        }
                    }
                    else
                    {
                        _mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _eventListener.OnItemUnknownUDPReceived(message);
                            }
                        });
                    }

                    // Reset length of packet before receiving the next item
                    _packet.setLength(receiveBuffer.length);
                }
                catch (Exception ex)
                {
                    // Timeouts and other receive errors are only logged, and the loop continues
                    // until the flag is cleared.
                    Log.w(Tag, "UDP request timed out. " + ex.getMessage());
                }
            }
        }
    };

    /**
     * All three callbacks run on the main thread, posted through the Handler.
     */
    public interface OnItemReceivedListener
    {
        void OnItemReceived(String item);
        void OnItemUnknownIntendix(String message);
        void OnItemUnknownUDPReceived(String message);
    }
}
