package com.mivirix.tileland;

import com.mivirix.core.Core;
import com.mivirix.lib.IDeferredLoadable;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

	/** Uploads the window's textures, as GLView does before a frame, then destroys the window. */
	private static void check(Object window, GL10 gl) throws ReflectiveOperationException {
		// Drains every pending upload with this GL; pop_front gives null once the list is empty.
		for (IDeferredLoadable item; (item = Core.mTransferList.pop_front()) != null; ) {
			item.deferredTransfer(gl);
		}
		// destroy is looked up on the runtime class, so any window type fits.
		window.getClass().getMethod("destroy").invoke(window);
	}

	@Test
	public void everyWindowBuildsFromThePackagedDataForEveryStageAndMode() throws ReflectiveOperationException {
		// Main sets the libraries up; its loop has not started, so the windows are built here.
		Host host = new Host();
		GL10 gl = host.glThread.getGL();
		TileLand tileLand = (TileLand) Host.read(Main.class, host.main, "mTileLand");
		check(new SplashWindow(), gl);
		check(new TitleWindow(), gl);
		TileLand.Action a = new TileLand.Action();
		for (int stage = 0; stage < 10; stage++) {
			// The map opens on the first stage not cleared, on that stage's map.
			check(new WorldMapWindow(tileLand), gl);
			// Marking the stage cleared after building the map moves the next map to the following
			// stage, so all ten maps get built.
			Host.prefs().edit().putInt("stage_" + stage, 1).commit();
			check(new MiniIntroWindow(stage), gl);
			for (int mode = 0; mode < 4; mode++) {
				// Every mode from 0 to 3 is built for each stage, at that stage's own difficulty.
				TileLand.fillAction(1, mode, stage, TileLand.getStageDifficulty(stage), a);
				check(new GameWindow(mode, stage, a.numTiles, a.numDifferentTiles, a.numPowUps, a.numShuffles,
						a.initialTime, a.numTilesPerPowUp, a.extraTimePerTile), gl);
			}
		}
		host.close();
	}
}
