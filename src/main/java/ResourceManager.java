import javax.microedition.rms.RecordStoreException;

/**
 * Starts a new game, loads a saved one and loads the stage the party stands on.
 */
public final class ResourceManager {
    public static byte stage;
    /** Set by the menu for a new game: the party starts at the stage's start point. */
    public static boolean newGameFlag;
    public static boolean lotteryClosed;

    public final void startNewGame() {
        Screen.loadData();
        Skill.heroProgress = null;
        Skill.heroMaxProgress = null;
        // A new game always starts with these two roles, the first as leader.
        Screen.partyRoles = new BattleRole[] { Screen.createRole(1, 1), Screen.createRole(2, 2) };
        Screen.leaderIndex = 0;
        Screen.items = null;
        Screen.addItem(1, 3);
        Screen.gold = 200;
        Skill.initHeroProgress(Screen.partyRoles);
        stage = 1;
        newGameFlag = true;
        loadStage(true);
    }

    /** Loads the slot the load screen names: 进度一, 进度二 or 进度三. */
    public final void loadGame(String title) {
        // Any title but the first two loads the third slot.
        loadStore(Screen.storeName(title.equals("进度一") ? 0 : title.equals("进度二") ? 1 : 2));
    }

    public final void startTimeTravel() {
        loadStore(Screen.extraSaveStore);
    }

    private void loadStore(String name) {
        try {
            Screen.loadData();
            Screen.restoreSaveData(Screen.readRecord(name));
            Skill.initHeroProgress(Screen.partyRoles);
            newGameFlag = false;
            loadStage(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** A new map for stage, the party on it, shown by a fresh in-game screen when none is up. */
    public static void loadStage(boolean newStart) {
        if (GameCore.battle != null) {
            // The old map's NPCs stop tracking before the map is replaced.
            for (int i = 0; i < GameCore.battle.npcs.length; i++) {
                GameCore.battle.npcs[i].stopTrack();
            }
        }
        GameMap map = new GameMap();
        map.load(stage);
        GameCore.battle = map;
        // newGameFlag forces the start point even when the caller passes false. Clearing it limits
        // that to the first load.
        map.placeParty(newStart || newGameFlag);
        newGameFlag = false;
        // The in-game screen, with its dialog and menu state, carries over from stage to stage.
        if (GameCore.canvas.gameScreen == null) {
            GameCore.canvas.gameScreen = new InGameScreen();
        }
        TouchControls.setMode(1);
    }

    /** After the shop closes the map's images come back. */
    public static void reloadResources() {
        // Images come back only when the shop set lotteryClosed.
        if (lotteryClosed) {
            GameCore.battle.loadImages();
        }
    }
}
