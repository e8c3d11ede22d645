/*
 * Plays looping MIDI background music through one shared instance and stores an on/off flag in a
 * record store. getInstance builds the instance, which loads the menu track; play closes any
 * current player and builds a new one for the chosen track, doing nothing while music is disabled.
 * handlePrompt answers the start-up question drawn by drawPrompt, saving the choice through
 * setEnabled, and loadSetting reads it back on a later run.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MusicPlayer {
    private InputStream midiStream;
    private Player player;
    public boolean enabled = false;
    private static MusicPlayer instance = null;

    private MusicPlayer() {
        System.out.println("music single");
        loadTrack(0);
    }

    private void loadTrack(int index) {
        try {
            // Closing the old player first keeps at most one player open across track changes.
            release();
            switch (index) {
                case 0:
                    midiStream = this.getClass().getResourceAsStream("/music/menu.mid");
                    break;
                case 1:
                    midiStream = this.getClass().getResourceAsStream("/music/normal.mid");
                    break;
                case 2:
                    midiStream = this.getClass().getResourceAsStream("/music/boss.mid");
                    break;
                default:
                    break;
            }
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.prefetch();
            // A loop count of -1 repeats the track until stopped; the stream is closed once the
            // player has prefetched it.
            player.setLoopCount(-1);
            midiStream.close();
            midiStream = null;
        } catch (Exception e) {
            System.out.println("create player error!");
        }
    }

    public final void play(int track) {
        // While disabled no track is loaded or started.
        if (!enabled)
            return;
        loadTrack(track);
        if (player.getState() == Player.STARTED) {
            return;
        } else {
            try {
                player.start();
            } catch (MediaException e) {
                System.out.println("player start error");
                return;
            }
        }
    }

    private void stopPlayback() {
        if (!enabled) {
            return;
        }
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
                System.out.println("player start error");
                return;
            }
        }
    }

    public final void release() {
        if (player == null) {
            return;
        }
        stopPlayback();
        player.close();
        player = null;
    }

    // the setting is a single one-byte record: 1 = music on, 0 = off
    private void saveSetting() {
        byte[] flag = new byte[1];
        RecordStore store = null;
        try {
            // Opening with create set to true makes the store on first save; the first addRecord
            // gets record id 1, which setRecord then overwrites on later saves.
            store = RecordStore.openRecordStore("m2", true);
            if (store.getNumRecords() == 0) {
                if (enabled) {
                    flag[0] = 1;
                } else {
                    flag[0] = 0;
                }
                store.addRecord(flag, 0, 1);
            } else {
                if (enabled) {
                    flag[0] = 1;
                } else {
                    flag[0] = 0;
                }
                store.setRecord(1, flag, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save rms  error!");
        }
    }

    /**
     * Returns true only when a stored record was read, and false on an empty store or any error;
     * with an empty store enabled is left unchanged.
     */
    public final boolean loadSetting() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("m2", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                byte[] flag;
                flag = store.getRecord(1);
                if (flag[0] == 0) {
                    enabled = false;
                } else {
                    enabled = true;
                }
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            System.out.println("read rms  error!");
        }
        return false;
    }

    /**
     * Created lazily on the first call.
     */
    public static final MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * Each change is written to the record store at once.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        saveSetting();
    }


    public final void drawPrompt(Graphics graphics) {
        DrawUtil.drawFrameBox(graphics,0, 0, 240, 320);
        DrawUtil.drawWrapped(graphics,"开启音乐？", 5, 160);
        DrawUtil.drawButtons(graphics);
    }

    public final void handlePrompt() {
        // Each soft key flag is cleared here so the choice is handled once; either answer moves to
        // state 1, and only the left key starts the menu track.
        if (MainGameCanvas.softKeyLeft) {
            MainGameCanvas.softKeyLeft = false;
            setEnabled(true);
            MainGameCanvas.state = 1;
            play(0);
        } else if (MainGameCanvas.softKeyRight) {
            MainGameCanvas.softKeyRight = false;
            setEnabled(false);
            MainGameCanvas.state = 1;
        }
    }
}
