/*
 * Replies are queued in mReply, and read returns -1, the InputStream end-of-stream signal, as soon
 * as none is queued, instead of blocking until a reply arrives as a real connection's stream
 * would.
 */
package com.jallelin.printerlibrary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a printer with PSAM, IC and 4442 card slots (a device that can't be had here),
 * for Card: the two streams to hand to PrinterPort.open. It reads the frames that Card writes,
 * ESC # # tag [id] len [data] ("PSAM" id len data, "PMDN" id, "CARD" len data, "4442" 0), and
 * answers a reset with the ATR of the card in that slot, a command or a close with 90 00, and
 * nothing when the slot is empty.
 */
public class StandInPrinter
{
	private final Map<String, byte[]>	mSlots		=new HashMap<String, byte[]>();
	private final ByteArrayOutputStream	mReceived	=new ByteArrayOutputStream();
	private final ByteArrayOutputStream	mFrame		=new ByteArrayOutputStream();
	private byte[]	mReply	=new byte[0];
	private int		mReplyPos	=0;
	
	/** Puts a card with the given ATR in a slot: "PSAM1" (PSAM slot 1, ...), "CARD" or "4442". */
	public synchronized void insert(String slot, byte[] atr)
	{
		mSlots.put(slot, atr);
	}
	
	/** Every byte that the printer received. */
	public synchronized byte[] received()
	{
		return mReceived.toByteArray();
	}
	
	public InputStream getInputStream()
	{
		return new InputStream() {
			public int read() {
				synchronized (StandInPrinter.this) {
					return mReplyPos < mReply.length ? mReply[mReplyPos++] & 0xff : -1;
				}
			}
			public int available() {
				synchronized (StandInPrinter.this) {
					return mReply.length - mReplyPos;
				}
			}
		};
	}
	
	public OutputStream getOutputStream()
	{
		return new OutputStream() {
			public void write(int b) {
				synchronized (StandInPrinter.this) {
					mReceived.write(b);
					mFrame.write(b);
					frame(mFrame.toByteArray());
				}
			}
		};
	}
	
	// Answers the frame once it is whole.
	private void frame(byte[] f)
	{
		if (f.length < 8)
			return;
		String tag = new String(f, 3, 4);
		int id = f[7] & 0xff;
		String slot;
		int len;
		int head;
		if (tag.equals("PSAM")) {
			if (f.length < 9)
				return;
			slot = "PSAM" + id;
			len = f[8] & 0xff;
			head = 9;
		}
		else if (tag.equals("PMDN")) {
			slot = "PSAM" + id;
			len = -1;
			head = 8;
		}
		else {
			slot = tag;
			len = id;
			head = 8;
		}
		if (f.length < head + Math.max(len, 0))
			return;
		mFrame.reset();
		byte[] atr = mSlots.get(slot);
		if (atr != null)
			answer(len == 0 ? atr : new byte[] { (byte) 0x90, 0x00 });
	}
	
	private void answer(byte[] reply)
	{
		byte[] all = new byte[mReply.length - mReplyPos + reply.length];
		System.arraycopy(mReply, mReplyPos, all, 0, mReply.length - mReplyPos);
		System.arraycopy(reply, 0, all, mReply.length - mReplyPos, reply.length);
		mReply = all;
		mReplyPos = 0;
	}
}
