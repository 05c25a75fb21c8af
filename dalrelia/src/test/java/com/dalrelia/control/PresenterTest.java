/*
 * Drives one Presenter thread end to end: receive pushes mocked serial frames through
 * SerialListener, and pages looks through the test JVM's child processes to see which pages were
 * opened or closed. The tests run in a fixed order and share the presenter started once in start,
 * so each one inherits the open pages the previous one left behind. The helpers handled and await
 * poll until the presenter has taken the static dataAvailable flag and is back in its timed wait.
 */
package com.dalrelia.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * Runs one Presenter against the chromium-browser and xdotool stand-ins in stubs/, since all its
 * state is static.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PresenterTest {

	@TempDir
	static Path dir;
	static Presenter presenter;

	@BeforeAll
	static void start() throws Exception {
		Path csv = dir.resolve("products.csv");
		Files.writeString(csv, "uid, page\ndefault, default-page\n0A1B2C3D, tag-page\n4E5F6A7B, other-page\n");
		presenter = new Presenter(csv.toString(), 2000);
		// Marking the thread as a daemon keeps a still-running presenter from holding the JVM open
		// after the last test.
		presenter.setDaemon(true);
		presenter.start();
	}

	private static void receive(int startByte, String uid) {
		receive(startByte, uid, 1);
	}

	/**
	 * Queues the 24 byte frame as the reader sends it (start byte, five header bytes, the UID and a
	 * carriage return) the given number of times back to back, and hands SerialListener one event
	 * a frame.
	 */
	private static void receive(int startByte, String uid, int frames) {
		// The frame is padded with zero bytes up to 24: start char 1 + five 'H' 5 + uid 8 + '\r' 1
		// = 15 bytes, leaving nine zeros.
		byte[] frame = Arrays.copyOf(((char) startByte + "HHHHH" + uid + "\r").getBytes(), 24);
		// new String(frame) keeps the padding as NUL chars, so with frames = 2 the queue holds 48
		// bytes, one frame after another.
		ByteBuffer queue = ByteBuffer.wrap(new String(frame).repeat(frames).getBytes());
		SerialPort port = mock(SerialPort.class);
		// bytesAvailable follows the queue's remaining count, so each later event sees only what
		// earlier reads left.
		when(port.bytesAvailable()).thenAnswer(call -> queue.remaining());
		when(port.readBytes(any(byte[].class), anyInt())).thenAnswer(call -> {
			byte[] buffer = call.getArgument(0);
			int count = call.getArgument(1);
			// as jSerialComm: more than the buffer holds reads nothing and gives -2
			if(count > buffer.length) return -2;
			// Reading moves the queue's position forward, which is how the next serialEvent starts
			// at the following frame.
			queue.get(buffer, 0, count);
			return count;
		});
		// All events of one call share a single mock port, but each gets a fresh SerialListener,
		// so only the queue and any static state carry over between frames.
		for(int i = 0; i < frames; i++)
			new SerialListener().serialEvent(new SerialPortEvent(port, SerialPort.LISTENING_EVENT_DATA_AVAILABLE));
	}

	/**
	 * Browsers that the test JVM runs for the page.
	 */
	private static List<ProcessHandle> pages(String page) {
		// The match is on a whole argument, so "tag-page" never matches "other-page"; a process
		// whose arguments the OS hides counts as no match.
		return ProcessHandle.current().descendants()
				.filter(p -> p.info().arguments().map(a -> Arrays.asList(a).contains(page)).orElse(false))
				.collect(Collectors.toList());
	}

	/**
	 * The presenter has taken the frame and is back in its wait.
	 */
	private static boolean handled() {
		// TIMED_WAITING alone also holds before the presenter has picked up the frame, so the
		// cleared flag is what separates the two.
		return !Presenter.dataAvailable.get() && presenter.getState() == Thread.State.TIMED_WAITING;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 30 s, failing the test instead of hanging.
		long deadline = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	@Order(1)
	void frameShowsTagPageUntilTimeout() throws Exception {
		// The default page opens without any frame, so the first frame is sent only once it is up.
		await(() -> pages("default-page").size() == 1);
		receive(0x02, "0A1B2C3D");
		await(() -> pages("tag-page").size() == 1);
		// no further frame: the tag page closes, the default page stays
		await(() -> pages("tag-page").isEmpty());
		assertEquals(1, pages("default-page").size());

		// two frames queued back to back are read one at a time
		receive(0x02, "4E5F6A7B", 2);
		await(() -> pages("other-page").size() == 1);
		await(() -> pages("other-page").isEmpty());
	}

	@Test
	@Order(2)
	void onlyNewKnownUidOpensPage() throws Exception {
		// A frame starting with 0x05 instead of 0x02 must not raise the flag at all.
		receive(0x05, "0A1B2C3D");
		assertFalse(Presenter.dataAvailable.get());
		// An unknown uid is taken like any frame, but with no row in the CSV it opens no page.
		receive(0x02, "FFFFFFFF");
		await(() -> handled());
		assertTrue(pages("tag-page").isEmpty());

		receive(0x02, "0A1B2C3D");
		await(() -> handled() && pages("tag-page").size() == 1);
		long pid = pages("tag-page").get(0).pid();
		// Repeating the open uid must keep the same process; comparing pids also catches a close
		// followed by a reopen.
		receive(0x02, "0A1B2C3D");
		await(() -> handled());
		assertEquals(List.of(pid), pages("tag-page").stream().map(ProcessHandle::pid).collect(Collectors.toList()));
	}

	@Test
	@Order(3)
	void shutdownClosesPages() throws Exception {
		receive(0x02, "0A1B2C3D");
		await(() -> handled() && pages("tag-page").size() == 1);
		List<ProcessHandle> open = new ArrayList<>(pages("tag-page"));
		open.addAll(pages("default-page"));
		// Exactly the tag page and the default page must be open, so the wait below covers both.
		assertEquals(2, open.size());
		Presenter.closeResource();
		Presenter.closeDefault();
		// The handles captured earlier are checked, because a closed process drops out of pages()
		// and an empty list would prove nothing.
		await(() -> open.stream().noneMatch(ProcessHandle::isAlive));
	}

	@Test
	@Order(4)
	void missingCsvKeepsPresenterRunning() throws Exception {
		// FileIO.open returns null for this path, so the presenter starts without a map.
		Presenter withoutCsv = new Presenter(dir.resolve("missing.csv").toString(), 2000);
		withoutCsv.setDaemon(true);
		withoutCsv.start();
		// it reaches its wait rather than dying on the missing map
		await(() -> withoutCsv.getState() == Thread.State.TIMED_WAITING || !withoutCsv.isAlive());
		// await also returns when the thread has died, so this assertion is what fails in that
		// case.
		assertTrue(withoutCsv.isAlive());
	}
}
