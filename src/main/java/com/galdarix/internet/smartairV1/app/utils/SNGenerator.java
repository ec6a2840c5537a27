package com.galdarix.internet.smartairV1.app.utils;

/**
 * Serial numbers for commands. The device answers with the same sn, so each call gives a fresh
 * one. Values used elsewhere with a fixed meaning are skipped: 88 (local keep-alive), 521
 * (stop warning), 999 (virtual mode), and -1000 (invalid), 2129656490 (sleep curve) and
 * 2129656763 (cloud mode), which the counter never reaches since it stays in 1..2000000000.
 */
public class SNGenerator {
	private static final int MAX = 2000000000;
	private static int last = 0;

	public static synchronized int sn() {
		do {
			last = last >= MAX ? 1 : last + 1;
		} while (last == 88 || last == 521 || last == 999);
		return last;
	}
}
