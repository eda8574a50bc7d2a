/*
 * Checks map rules in Inventory and GameData on area 0, loaded as the game would load it: tiles,
 * map, actors from start 240, 600, effects, objects and scripts. It covers which positions block
 * the leader and the flying sword, and what handleTrigger selects among NPCs, chests and exits. It
 * also covers where the sword may put the leader down. Positions are map pixels, set directly with
 * at().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InventoryTest {

    @Before
    public void areaZero() {
        GameWorld.loadCommon();
        GameWorld.loadSprites();
        SwordGameCanvas.saveSlot = 0;
        GameWorld.loadTiles();
        GameWorld.loadMap();
        // The start position is set before loadActors so the party is placed there.
        GameData.startX = 240;
        GameData.startY = 600;
        GameWorld.loadActors();
        GameWorld.loadEffects();
        GameWorld.loadObjects();
        Dialog.loadScripts(false);
    }

    /**
     * Moves and turns a sprite without walking, and returns it so it can be passed straight to the
     * call under test.
     */
    private static Actor at(Actor sprite, int x, int y, int direction) {
        sprite.x = x;
        sprite.y = y;
        sprite.direction = (byte) direction;
        return sprite;
    }

    @Test
    public void wallsBlockTheLeaderAndOnlyTheMapEdgeStopsTheSword() {
        Actor leader = GameWorld.sprites[0];
        // Row 11 of area 0 is a wall, open between columns 13 and 17.
        assertTrue(Inventory.isBlocked(at(leader, 100, 196, 0), 7));
        assertFalse(Inventory.isBlocked(at(leader, 240, 196, 0), 7));
        assertFalse(Inventory.isBlocked(at(leader, 100, 230, 0), 7));
        assertTrue(Inventory.isBlocked(at(leader, 8, 300, 2), 7));

        // The partner passes over the same wall; only the top edge at y 10 and the right edge at x
        // 470, facing 3, stop it.
        assertFalse(Inventory.isBlocked(at(GameWorld.partner, 100, 196, 0), 16));
        assertTrue(Inventory.isBlocked(at(GameWorld.partner, 100, 10, 0), 16));
        assertTrue(Inventory.isBlocked(at(GameWorld.partner, 470, 300, 3), 16));
    }

    @Test
    public void theNearestNpcChestOrEventInReachIsSelected() {
        Actor leader = at(GameWorld.sprites[0], 240, 420, 0);
        // Selecting someone to talk to returns false, and the village head turns to face the
        // leader.
        assertFalse(Inventory.handleTrigger(leader));
        assertEquals("the village head's id", 0, SwordGameCanvas.selectedIndex);
        assertEquals("he turns to the leader", 1, GameWorld.sprites[4].direction);

        at(leader, 380, 480, 1);
        assertFalse(Inventory.handleTrigger(leader));
        assertEquals("the equipment chest's id", 500, SwordGameCanvas.selectedIndex);
        // checkReach gives 1 for a chest in reach and -1 once it is hidden. It also gives -1 for
        // sprite 5 from the head's spot.
        assertEquals(1, Inventory.checkReach(leader, GameWorld.sprites[6]));
        GameWorld.sprites[6].setVisible(false);
        assertEquals("an opened chest is out of reach", -1, Inventory.checkReach(leader, GameWorld.sprites[6]));
        assertEquals(-1, Inventory.checkReach(at(leader, 240, 420, 0), GameWorld.sprites[5]));

        at(leader, 240, 90, 0);
        // At y 90 the exit is ahead but not triggered; at y 80 the leader stands on it and
        // handleTrigger returns true.
        assertFalse("the exit is reached only by stepping on it", Inventory.handleTrigger(leader));
        at(leader, 240, 80, 0);
        assertTrue(Inventory.handleTrigger(leader));
        // One script tick carries out the area change the exit started.
        Dialog.tick();
        assertEquals("the exit leads to area 1", 1, SwordGameCanvas.saveSlot);
    }

    @Test
    public void theSwordLandsOnlyWhereTheLeaderCanWalk() {
        // With the sword in flight, openInventory tries to set the leader down at the sword's
        // spot.
        GameData.toggleSwordFlight();
        at(GameWorld.partner, 100, 180, 0);
        GameData.openInventory();
        // y 180 lies on the wall row, so the sword flies on and the leader stays at 240; y 160
        // above it is open ground, where the leader lands.
        assertTrue("over the wall the sword flies on", SwordGameCanvas.usingPartner);
        assertEquals(240, GameWorld.sprites[0].x);

        at(GameWorld.partner, 100, 160, 0);
        GameData.openInventory();
        assertFalse(SwordGameCanvas.usingPartner);
        assertEquals(100, GameWorld.sprites[0].x);
        assertEquals(160, GameWorld.sprites[0].y);
    }
}
