package unnamed;

/**
 * Map replay (screen 0): the cleared chapters; picking one replays it on its own
 * (SelectScreen.singleStage), so its win menu offers only restart and main menu.
 */
public final class MapScreen extends SelectScreen {
    public MapScreen(GameMain game) {
        super(game);
        replay = true;
    }
}
