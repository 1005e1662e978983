/*
 * Tests Group's reentrant lock, which another thread waits on and which only its owner's unlocks
 * release, and the group's reuse of released token cursors.
 */
package com.seldelor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class GroupTest
{
	@Test
	public void lockIsReentrantAndReleasedByItsOwner() throws Exception
	{
		Group group = new Group();
		group.getLock();
		group.getLock();
		Thread other = new Thread(() -> {
			group.acquire(Thread.currentThread());
			group.releaseLock(Thread.currentThread());
		});
		other.start();
		// This polls for up to about five seconds, in 5 ms steps, until the other thread blocks on
		// the lock.
		for (int i = 0; i < 1000 && other.getState() != Thread.State.WAITING; i++)
			Thread.sleep(5);
		assertEquals("the other thread waits", Thread.State.WAITING, other.getState());
		try
		{
			group.checkInterrupted();
			fail("a waiting thread interrupts the owner");
		}
		catch (InterruptedException expected)
		{
		}
		group.unlock();
		other.join(200);
		// The lock was taken twice, so one unlock still leaves it held.
		assertTrue("one unlock of two keeps the lock", other.isAlive());
		group.unlock();
		other.join(5000);
		assertFalse(other.isAlive());
		assertFalse(group.isCurrentThreadOwner());
	}

	@Test
	public void lendsAndTakesBackCursors()
	{
		Group group = new Group();
		TokenCursor cursor = group.allocateFromString("1,234.50 ");
		assertTrue(cursor.matchNumber((short) ',', (short) '.'));
		assertEquals(1234.5, cursor.number, 0);
		group.release(cursor);
		// The released cursor is lent again for the new text.
		assertSame(cursor, group.allocateFromString("12345"));
		assertEquals(-1, cursor.readShortNumber());
		TokenCursor plain = group.allocate();
		group.release(plain);
		assertSame(plain, group.allocate());
	}
}
