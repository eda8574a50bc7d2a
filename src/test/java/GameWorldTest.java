/*
 * Checks three parts of GameWorld that need no running game. The first is the text and glyph data
 * from loadCommon. The second is an enemy sprite's loop and hit-frame signal as it is painted. The
 * third is the music player's state across stop and play, read through Manager.openPlayers, which
 * lists the players left open. Each test loads only the data it uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

import com.a.a.bi.o;
import com.a.a.bi.p;

public class GameWorldTest {

    @Test
    public void theSharedDataHasTheWordsAndDigitsTheScreensDraw() {
        GameWorld.loadCommon();
        // Literal indices the screens draw, from the save slots' heading to the quest states.
        int[] drawn = {0, 4, 5, 6, 7, 8, 9, 28, 29, 35, 57, 65, 66, 76, 77, 81, 88, 89, 92, 112, 113, 129, 132};
        // Glyph code c takes bytes c*24 to c*24+23 of glyphData. Each glyph of each listed text
        // must have a nonzero byte there, so a blank glyph or a wrong offset fails.
        for (int index : drawn) {
            short[] text = GameWorld.texts[index];
            assertTrue("text " + index, text.length > 0);
            for (short code : text) {
                int ink = 0;
                for (int b = 0; b < 24; b++) {
                    ink |= GameWorld.glyphData[code * 24 + b];
                }
                assertTrue("glyph " + code + " of text " + index + " has ink", ink != 0);
            }
        }
        // At least 134 texts, above the highest index listed.
        assertTrue(GameWorld.texts.length >= 134);
        for (int font = 0; font < 4; font++) {
            p strip = GameWorld.digitImages[font];
            // Ten digits plus the separator cells that follow them.
            assertTrue(strip.getWidth() >= UiRenderer.digitSizes[font][0] * 10);
            assertTrue(strip.getHeight() >= UiRenderer.digitSizes[font][1]);
        }
    }

    @Test
    public void aSpriteLoopsAndSignalsEachHitFrameOnce() {
        GameWorld.loadSprites();
        Actor enemy = GameWorld.loadSprite(310);
        enemy.setVisible(true);
        enemy.setAction((byte) 1);
        o g = p.o(360, 640).jg();
        int hits = 0;
        // Painting advances the pose. Over eight frames, action 1 signals its hit frame once and
        // completes one loop but not two.
        for (int frame = 0; frame < 8; frame++) {
            enemy.paint(g);
            if (Actor.isHitFrame(enemy)) {
                hits++;
            }
        }
        assertEquals(1, hits);
        assertTrue(enemy.isLoopDone(1));
        assertFalse(enemy.isLoopDone(2));

        enemy.setAction((byte) 2);
        // With loopCount 1, action 2 plays once: over 24 frames it signals its hit once, then
        // holds without finishing a second loop.
        enemy.loopCount = 1;
        hits = 0;
        for (int frame = 0; frame < 24; frame++) {
            enemy.paint(g);
            if (Actor.isHitFrame(enemy)) {
                hits++;
            }
        }
        assertEquals("a pose played once holds its last frame", 1, hits);
        assertFalse(enemy.isLoopDone(2));
    }

    @Test
    public void musicKeepsItsTrackAcrossStopAndPlay() throws Exception {
        // At volume 4 the player level is 50 and the track loops without end (loop count -1).
        GameWorld.volume = 4;
        GameWorld.playMusic((byte) 2);
        List<Manager.Track> open = Manager.openPlayers();
        assertEquals(1, open.size());
        assertEquals(Player.STARTED, open.get(0).getState());
        assertEquals(-1, open.get(0).getLoopCount());
        assertEquals(50, open.get(0).getLevel());

        // stopMusic closes the player but keeps currentMusic, so the same track can be played
        // again.
        GameWorld.stopMusic();
        assertTrue(Manager.openPlayers().isEmpty());
        assertEquals(2, GameWorld.currentMusic);

        GameWorld.playMusic(GameWorld.currentMusic);
        assertEquals(Player.STARTED, Manager.openPlayers().get(0).getState());

        // At volume 0 no player is opened, yet the requested track is still recorded as current.
        GameWorld.volume = 0;
        GameWorld.playMusic((byte) 1);
        assertTrue("nothing plays at volume 0", Manager.openPlayers().isEmpty());
        assertEquals(1, GameWorld.currentMusic);
    }
}
