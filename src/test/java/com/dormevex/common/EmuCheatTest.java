/*
 * Tests for cheat code text and the per-ROM cheat file: formatting and validation, line splitting
 * by getStringLine, and a save and reload that also hands the enabled codes to the engine.
 */
package com.dormevex.common;

import static org.junit.Assert.*;

import com.dormevex.engine.EmuEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmuCheatTest {
	@Test
	public void formatAndValidCodes() {
		// Spaces are trimmed, letters upper-cased, the run of spaces between codes becomes a
		// newline and the trailing CR LF is dropped, leaving one code per line.
		String s = new CheatListActivity().formatCode(" 7e0dbe05  Dd32-6dAD\r\n");
		assertEquals("7E0DBE05\nDD32-6DAD", s);
		assertTrue(EmuCheat.isValidCheatCode(s));
		assertFalse(EmuCheat.isValidCheatCode(""));
		assertFalse(EmuCheat.isValidCheatCode("7E0DBE05\nXYZ"));
		// Seven digits and a misplaced dash are both rejected, so validity depends on length and
		// dash position, not on the characters alone.
		assertFalse(EmuCheat.isValidCheatCode("7E0DBE0"));
		assertFalse(EmuCheat.isValidCheatCode("DD326-DAD"));
	}

	@Test
	public void stringLineEnds() {
		assertEquals("A", EmuCheat.getStringLine("A\n\nB\n", 0));
		assertEquals("", EmuCheat.getStringLine("A\n\nB\n", 1));
		assertEquals("B", EmuCheat.getStringLine("A\n\nB\n", 2));
		assertNull(EmuCheat.getStringLine("A\n\nB\n", 3));
		assertNull(EmuCheat.getStringLine("", 0));
	}

	@Test
	public void fileKeepsLinesAndFlagsAndEngineGetsEnabledCodes() {
		EmuCheat c = new EmuCheat();
		c.init(null, false);
		c.saveFile();
		c.init("/roms/Game.smc", false);
		c.add("a\nb", "7E0DBE05\nDD32-6DAD", true);
		c.add("", "12345678", false);
		c.saveFile();
		// A ROM named Game in another folder with another extension reads back both cheats saved
		// for /roms/Game.smc; passing true also hands the enabled code, and only that one, to the
		// engine.
		c.init("/other/Game.sfc", true);
		assertEquals(2, c.getCount());
		assertEquals("a\nb", c.getCheatCode(0).name);
		assertEquals("7E0DBE05\nDD32-6DAD", c.getCheatCode(0).code);
		assertEquals("", c.getCheatCode(1).name);
		assertFalse(c.getCheatCode(1).enabled);
		assertArrayEquals(new String[] {"7E0DBE05\nDD32-6DAD"}, EmuEngine.getCheatCodes());
		// uninit(true) leaves the engine with no cheat codes.
		c.uninit(true);
		assertEquals(0, EmuEngine.getCheatCodes().length);
	}
}
