/*
 * Builds a binary packet by appending chunks (ints converted by ByteUtils, fixed-width string
 * fields, raw bytes) and concatenating them in toBytes. splitIntoPackets turns rows of strings
 * into '*'-separated fields ending in '|', grouping rows so each group stays within
 * Constants.REMOTE_CONSULTATION_NETWORK_SIZE bytes. It returns the group strings alongside
 * per-group row counts. fromLists turns that pair into a packet holding a header and the first
 * group.
 */
package net.welrato.cjroic.tcp;

import app.util.TextMeasureUtils;

import java.util.ArrayList;

import net.welrato.cjroic.include.Constants;
import net.welrato.cjroic.util.ByteUtils;

public class PacketBuilder {
	private ArrayList<Chunk> mArr;
	private PacketBuilder mBuilder;
	
	private int mSize;
	
	public PacketBuilder() {
		// Every append method returns this reference, so calls can be chained.
		mBuilder = this;
		mArr = new ArrayList<Chunk>();
		mSize = 0;
	}
	
	/**
	 * Expects the pair returned by splitIntoPackets: index 0 holds group strings, index 1 their
	 * row counts. Only the first group is written, after four ints: group count, 0, its byte
	 * length, its row count. A null array or no groups yields four zero ints instead.
	 */
	public static PacketBuilder fromLists(ArrayList[] arrList) {
		if(arrList != null) {
			ArrayList strList = arrList[0];
			ArrayList lenList = arrList[1];
			if(strList != null && strList.size() > 0) {
				String content = (String)strList.get(0);
				byte[] data = content.getBytes();
				
				PacketBuilder builder = new PacketBuilder();
				builder.appendInt(strList.size())
					.appendInt(0)
					.appendInt(data.length)
					.appendInt((Integer)lenList.get(0))
					.appendField(data.length, content);
					
				return builder;
			}
		}
		return new PacketBuilder()
					.appendInt(0)
					.appendInt(0)
					.appendInt(0)
					.appendInt(0);
	}
	
	/**
	 * Example: rows {"a", ""} and {"b"} become "a*NULL*" and "b*", then "a*NULL|b|" with count 2
	 * if under the limit. Values for which isEmpty is true are sent as NULL. A row with no strings
	 * makes lastIndexOf return -1, and substring then throws.
	 */
	public static ArrayList[] splitIntoPackets(ArrayList<String[]> list) {
		ArrayList<String> strList = new ArrayList<String>();
		ArrayList<Integer> lenList = new ArrayList<Integer>();
		if(list != null && list.size() >= 1) {
			StringBuilder sb = new StringBuilder(Constants.REMOTE_CONSULTATION_NETWORK_SIZE);
			int len = 0;
			for (String[] set : list) {
				StringBuilder sbItem = new StringBuilder();
				for (String str : set) {
					// null 체크 시작
					if(TextMeasureUtils.isEmpty(str)) {
						str = "NULL";
					}
					// null 체크 끝.
					sbItem.append((str + "*"));
				}
				
				// The row's '*'-terminated form has the same byte count as the '|'-terminated text
				// appended, so this check is exact. If the very first row already exceeds the
				// limit, an empty group with count 0 is flushed before it. A single oversized row
				// still forms one group.
				if (sb.toString().getBytes().length + sbItem.toString().getBytes().length >
					Constants.REMOTE_CONSULTATION_NETWORK_SIZE) {
					
					strList.add(sb.toString());
					lenList.add(len);
					sb = new StringBuilder(Constants.REMOTE_CONSULTATION_NETWORK_SIZE);
					len=0;
				}
				String leftStr = sbItem.toString();
				sb.append((leftStr.substring(0, leftStr.lastIndexOf("*")) + "|"));
				len++;
			}
			
			// The last group is always added, so non-empty input gives at least one entry. Null or
			// empty input gives two empty lists.
			strList.add(sb.toString());
			lenList.add(len);
		}

		
		return new ArrayList[]{ strList, lenList };
	}
	
	public PacketBuilder appendInt(int data) {
		return appendBytes(ByteUtils.intToBytes(data));
	}
	
	/**
	 * Reserves maxSize bytes. Empty content becomes maxSize zero bytes. Shorter content is
	 * zero-padded by toBytes, which advances by the chunk's size. Content longer than maxSize does
	 * not fit the slot.
	 */
	public PacketBuilder appendField(int maxSize, String content) {
		// null 검사해서
		if(TextMeasureUtils.isEmpty(content)) {
			mArr.add(new Chunk(maxSize, new byte[maxSize]));
		}
		// contents를 byte array로 꽂아넣음.
		else {
			mArr.add(new Chunk(maxSize, content.getBytes()));
		}
		mSize += maxSize;
		return mBuilder;
	} 
	
	public PacketBuilder appendBytes(byte[] data) {
		mArr.add(new Chunk(data.length, data));
		mSize += data.length;
		return mBuilder;
	}
	
	/**
	 * Returns null when nothing has been appended.
	 */
	public byte[] toBytes() {
		if(mSize < 1) {
			return null;
		}
		
		byte[] data = new byte[mSize];
		int offset = 0;
		for(Chunk chunk : mArr) {
			// Copies only the bytes present but advances by the reserved width, leaving the rest
			// of the slot zero.
			System.arraycopy(chunk.data, 0, data, offset, chunk.data.length);
			offset += chunk.size;
		}
		
		return data;
	}

    /**
     * size is the width reserved in the output. data may be shorter than that width.
     */
    private class Chunk {
		private int size;
		private byte[] data;
		
		protected Chunk(int size, byte[] data) {
			this.size = size;
			this.data = data;
		}
	}
}
