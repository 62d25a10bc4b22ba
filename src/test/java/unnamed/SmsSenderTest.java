/*
 * Redirects System.out during each test to capture what the sending path prints, then sends
 * through MessagingSupport with a listener that queues its events. Each test waits up to five
 * seconds for the result. A padded number must succeed with type 99 and print the trimmed number.
 * A blank number must fail with type 100 and print nothing. Both results carry the buddy object
 * passed in.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** "SMS a friend": MessagingSupport hands the number and text to SmsSender, which reports 99 sent / 100 failed. */
class SmsSenderTest {

    /**
     * Bounded at 4; results::add throws if the queue is full rather than blocking the sending
     * thread.
     */
    private final BlockingQueue<ComponentEvent> results = new ArrayBlockingQueue<>(4);
    private final EventListener listener = results::add;
    private final ByteArrayOutputStream phoneLog = new ByteArrayOutputStream();
    private PrintStream out;

    @BeforeEach
    void setUp() throws Exception {
        MidpTestSupport.init();
        // The original stream is kept so tearDown can restore it; otherwise later tests would
        // print into this buffer.
        out = System.out;
        System.setOut(new PrintStream(phoneLog, true));   // the phone's SMS stand-in writes what it sends here
    }

    @AfterEach
    void tearDown() {
        System.setOut(out);
    }

    @Test
    void theTextGoesToTheTrimmedNumberAndTheSenderHearsSent() throws Exception {
        Object buddy = new Object();
        assertTrue(MessagingSupport.isMessagingSupported());
        // The number has spaces on both sides; the log check below expects it trimmed.
        MessagingSupport.sendSms("  5551234 ", "see you at 8", null, listener, buddy);

        // poll gives null after five seconds without an event, and the next line then fails with a
        // NullPointerException.
        ComponentEvent result = results.poll(5, TimeUnit.SECONDS);
        assertEquals(99, result.getType());
        assertSame(buddy, result.getData());
        assertTrue(phoneLog.toString().contains("SMS to 5551234: see you at 8"), phoneLog.toString());
    }

    @Test
    void aMessageThePhoneRefusesIsReportedFailed() throws Exception {
        Object buddy = new Object();
        MessagingSupport.sendSms("   ", "no number", null, listener, buddy);

        ComponentEvent result = results.poll(5, TimeUnit.SECONDS);
        assertEquals(100, result.getType());
        assertSame(buddy, result.getData());
        assertFalse(phoneLog.toString().contains("SMS to"));
    }
}
