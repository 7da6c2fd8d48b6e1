/*
 * Keeps one static list of entries, each pairing a long with a path; add appends an entry and
 * clear empties the list, and both carry fixed STIndex annotations.
 */
package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.SymIndex;

import java.util.ArrayList;

class EntryRegistry {

	static class Entry{
		Entry(long hash, String name){
			this.hash = hash;
			this.name = name;
		}

		long	hash;
		String	name;
	}

	final static ArrayList<Entry> entries = new ArrayList<>();

	@SymIndex.STIndex(index = 158)
	static boolean add(long avType, String path){
		Entry entry = new Entry(avType,path);
		return entries.add(entry);
	}

	@SymIndex.STIndex(index = 159)
	static void clear(){
		entries.clear();
	}
}
