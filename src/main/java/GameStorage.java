/*
 * Keeps the game's sound and music flags, race state and leaderboard in public fields and persists
 * them in one MIDP record store under fixed record IDs: 1 the sound flag, 2 the music flag, 3 the
 * game archive, 4 its copy, 5 a track profile and 6 a car profile. serialize and deserialize turn
 * the race and leaderboard fields into one byte array in a fixed order, and the save and load
 * methods move those arrays and the two small profiles in and out of the store. Each save method
 * sets the shared useAddRecord flag before calling writeRecord, so on a fresh store records are
 * appended in ID order and later calls overwrite them by ID. loadSettings seeds defaults and all
 * six records when the store holds fewer than three.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameStorage {
    /**
     * soundMuted and musicMuted are not part of serialize; they live in records 1 and 2 as a
     * single byte, 1 for on and 0 for muted.
     */
    public boolean soundMuted;
    public boolean musicMuted;
    public int score = 0;
    public boolean paused;
    public boolean hasSavedGame;
    public int viewX;
    public int viewY;
    /**
     * Per-car arrays hold four entries, and serialize and deserialize walk each one in index order
     * 0 to 3.
     */
    public boolean[] approachedFinishLine = new boolean[4];
    public boolean[] lapStarted = new boolean[4];
    public boolean[] crossedFinishLine = new boolean[4];
    public boolean quickRace;
    public int[] carX = new int[4];
    public int[] carY = new int[4];
    public byte[] carHeading = new byte[4];
    public int mapOffsetX;
    public int mapOffsetY;
    public byte[] raceTime = new byte[3];
    public boolean countdownThreeShown;
    public boolean countdownTwoShown;
    public boolean countdownDone;
    public boolean[] finished = new boolean[4];
    public byte countdownRow;
    public byte countdownColumn;
    public int countdownBlockSize;
    public byte playerCar;
    public byte track;
    public byte edgeTile1;
    public byte edgeTile2;
    public byte edgeTile3;
    public byte[] lapsDone = new byte[4];
    public byte[] finishFrames = new byte[4];
    public byte lapCount;
    public byte speed;
    public byte[] position = new byte[4];
    public boolean[] carUnlocked = new boolean[4];
    public String playerName = "";
    /**
     * playerNames and bestTimes stay null until resetToDefaults or deserialize allocates them with
     * 25 slots; serialize needs all 25 names non-null, since writeUTF on a null throws and
     * serialize then returns null.
     */
    public String[] playerNames;
    /**
     * Shaped [25][1][3], but only the middle index 0 is ever used, so each of the 25 slots carries
     * three ints.
     */
    public int[][][] bestTimes;
    /**
     * deserialize fills only the count that matches the archive's stored quickRace, so the other
     * keeps whatever it held before the load.
     */
    public byte unlockedTimeAchieverTracks;
    public byte unlockedQuickRaceTracks;
    public byte markerTile1;
    public byte markerTile2;
    public byte markerTile3;

    /**
     * Filled by loadTrack and loadCar from records 5 and 6; each keeps its previous value when its
     * string cannot be read.
     */
    public String trackHeader;
    public String trackData;
    public String carHeader;
    public String carData;

    /**
     * Set by each save method right before writeRecord: true appends a record whose ID the store
     * assigns, false overwrites the record with the given ID.
     */
    boolean useAddRecord;

    /**
     * Writes the archive in a fixed field order that deserialize reads back one to one, so any
     * field added, removed or reordered here must change there in the same place. Returns the
     * bytes, or null if any write throws.
     */
    final byte[] serialize() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] ret = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Ints take four big-endian bytes, booleans and bytes one each, so the layout up to
            // playerName has a fixed length.
            dos.writeInt(score);
            dos.writeBoolean(hasSavedGame);
            dos.writeBoolean(paused);

            dos.writeInt(viewX);

            dos.writeInt(viewY);
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(approachedFinishLine[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(lapStarted[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(crossedFinishLine[i]);
            }

            dos.writeBoolean(quickRace);

            for (int i = 0; i < 4; i++) {
                dos.writeInt(carX[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeInt(carY[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeByte(carHeading[i]);
            }

            dos.writeInt(mapOffsetX);
            dos.writeInt(mapOffsetY);

            for (int i = 0; i < 3; i++) {
                dos.writeByte(raceTime[i]);
            }

            dos.writeBoolean(countdownThreeShown);
            dos.writeBoolean(countdownTwoShown);
            dos.writeBoolean(countdownDone);

            dos.writeByte(this.countdownRow);
            dos.writeByte(this.countdownColumn);

            dos.writeInt(countdownBlockSize);

            dos.writeByte(playerCar);
            dos.writeByte(track);
            dos.writeByte(edgeTile1);
            dos.writeByte(edgeTile2);
            dos.writeByte(edgeTile3);

            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(finished[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeByte(lapsDone[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeByte(finishFrames[i]);
            }

            dos.writeByte(speed);

            for (int i = 0; i < 4; i++) {
                dos.writeByte(position[i]);
            }

            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(carUnlocked[i]);
            }

            // writeUTF prefixes each string with a two-byte length, which is how deserialize finds
            // where each name ends without a separate count.
            dos.writeUTF(this.playerName);
            for (int i = 0; i < 25; i++) {
                dos.writeUTF(playerNames[i]);
            }

            // Only the [i][0] row is written: 75 ints, all three of slot 0 first, then slot 1, and
            // so on.
            for (int i = 0; i < 25; i++) {
                for (int k = 0; k < 3; k++) {
                    dos.writeInt(bestTimes[i][0][k]);

                }
            }
            dos.writeByte(lapCount);

            // only one of the two unlocked-track counts is stored, chosen by quickRace
            if (quickRace == false) {
                dos.writeByte(unlockedTimeAchieverTracks);
            } else {
                dos.writeByte(unlockedQuickRaceTracks);
            }

            dos.writeByte(markerTile1);
            dos.writeByte(markerTile2);
            dos.writeByte(markerTile3);


            ret = baos.toByteArray();
        } catch (Exception e) {
        } finally {
            // dos or baos may still be null if construction failed; the empty catches absorb the
            // resulting exception.
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Reads the archive in exactly serialize's order, overwriting fields as it goes. On a short or
     * corrupt array the exception is printed and reading stops, so fields before the failing read
     * hold new values and the rest keep their old ones.
     */
    final void deserialize(byte[] in) {
        DataInputStream dis = null;
        try {

            dis = new DataInputStream(new ByteArrayInputStream(in));

            score = dis.readInt();
            hasSavedGame = dis.readBoolean();
            paused = dis.readBoolean();
            viewX = dis.readInt();
            viewY = dis.readInt();
            for (int i = 0; i < 4; i++) {
                approachedFinishLine[i] = dis.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                lapStarted[i] = dis.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                crossedFinishLine[i] = dis.readBoolean();
            }
            // quickRace is read early because, near the end, it decides which unlocked-track count
            // the stored byte belongs to.
            quickRace = dis.readBoolean();
            for (int i = 0; i < 4; i++) {
                carX[i] = dis.readInt();
            }
            for (int i = 0; i < 4; i++) {
                carY[i] = dis.readInt();
            }
            for (int i = 0; i < 4; i++) {
                carHeading[i] = dis.readByte();
            }
            mapOffsetX = dis.readInt();
            mapOffsetY = dis.readInt();
            for (int i = 0; i < 3; i++) {
                raceTime[i] = dis.readByte();
            }
            countdownThreeShown = dis.readBoolean();
            countdownTwoShown = dis.readBoolean();
            countdownDone = dis.readBoolean();

            this.countdownRow = dis.readByte();
            this.countdownColumn = dis.readByte();
            countdownBlockSize = dis.readInt();

            playerCar = dis.readByte();
            track = dis.readByte();
            edgeTile1 = dis.readByte();
            edgeTile2 = dis.readByte();
            edgeTile3 = dis.readByte();

            for (int i = 0; i < 4; i++) {
                finished[i] = dis.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                lapsDone[i] = dis.readByte();
            }
            for (int i = 0; i < 4; i++) {
                finishFrames[i] = dis.readByte();
            }
            speed = dis.readByte();


            for (int i = 0; i < 4; i++) {
                position[i] = dis.readByte();
            }


            for (int i = 0; i < 4; i++) {
                carUnlocked[i] = dis.readBoolean();
            }
            this.playerName = dis.readUTF();

            // Fresh arrays are allocated before the loops, so a read that fails part way leaves
            // the later names null and the later times zero rather than their old values.
            playerNames = new String[25];
            bestTimes = new int[25][1][3];

            for (int i = 0; i < 25; i++) {
                playerNames[i] = dis.readUTF();
            }

            for (int i = 0; i < 25; i++) {
                for (int k = 0; k < 3; k++) {
                    bestTimes[i][0][k] = dis.readInt();

                }
            }


            lapCount = dis.readByte();
            // only one of the two unlocked-track counts is stored, chosen by quickRace
            if (quickRace == false) {
                unlockedTimeAchieverTracks = dis.readByte();
            } else {
                unlockedQuickRaceTracks = dis.readByte();
            }


            markerTile1 = dis.readByte();
            markerTile2 = dis.readByte();
            markerTile3 = dis.readByte();
        } catch (Exception e) {
            System.out.println("in expand to var");
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * When appending, id is ignored and the store hands out the next ID, so on a fresh store
     * callers must write in ascending ID order for the IDs to line up. Errors are printed and
     * swallowed, leaving the record unchanged while the caller carries on.
     */
    private final void writeRecord(RecordStore rs, byte[] data, int id) {
        try {
            if (useAddRecord)
                rs.addRecord(data, 0, data.length);
            else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (RecordStoreNotFoundException e1) {
            System.out.println("Ex1 in insertData for id=" + id);
        } catch (Exception e) {
            System.out.println("Ex2 in insertData for id=" + id + " " + data);
            e.printStackTrace();
        }
    }

    /**
     * Writes only records 1 and 2.
     */
    public final void saveSettings() {
        saveRecords(false);
    }

    /**
     * Writes records 1 to 6.
     */
    public final void saveAllData() {
        saveRecords(true);
    }

    /**
     * With fewer than three records the store counts as new and every write appends, so the IDs
     * come from the write order below; otherwise each write overwrites by ID. Exceptions are
     * swallowed.
     */
    public final void saveRecords(boolean saveGame) {

        try {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            byte t[] = new byte[1];
            int iNumRecords = rs.getNumRecords();

            if (iNumRecords < 3) {
                useAddRecord = true;
            } else {
                useAddRecord = false;
            }

            //first save the sound mode
            t[0] = (!soundMuted) ? (byte) 1 : 0;
            // t can be reused for record 2 because the store copies the bytes during the write.
            writeRecord(rs, t, 1);

            //then the music mode
            t[0] = (!musicMuted) ? (byte) 1 : 0;
            writeRecord(rs, t, 2);

            if (saveGame) {
                // records 3 and 4 hold the game archive and its copy
                writeRecord(rs, serialize(), 3);
                // Record 4 is written with quickRace forced to true, so the copy always stores
                // unlockedQuickRaceTracks, while record 3 stores whichever count the current mode
                // selects; quickRace is restored afterwards.
                boolean wasQuickRace = quickRace;
                quickRace = true;
                writeRecord(rs, serialize(), 4);
                quickRace = wasQuickRace;
                // Records 5 and 6 get a one-byte placeholder so that all six IDs exist; readUTF
                // cannot parse one byte, so loadTrack and loadCar leave their fields unchanged
                // until saveTrack and saveCar replace it.
                writeRecord(rs, "1".getBytes(), 5);
                writeRecord(rs, "1".getBytes(), 6);

            }

            rs.closeRecordStore();
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * Overwrites record 3, or record 4 when copy is true, with a fresh serialize; if that record
     * is absent, writeRecord prints the error and nothing is stored.
     */
    public final void saveGameState(boolean copy) {
        RecordStore rs = null;
        byte t[] = null;

        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            // records 3 and 4 exist from the first launch on: update them
            useAddRecord = false;

            if (copy == false) {
                writeRecord(rs, serialize(), 3);
            } else {
                writeRecord(rs, serialize(), 4);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * Packs name and tag as two UTF strings into record 5, the format loadTrack reads back into
     * trackHeader and trackData.
     */
    public final void saveTrack(String name, String tag) {
        RecordStore rs = null;
        byte[] profile = null;

        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                dos.writeUTF(name);
                dos.writeUTF(tag);

                profile = baos.toByteArray();
            } catch (Exception e) {
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
            // Exactly four records means record 5 is not there yet, and appending yields ID 5 when
            // records 1 to 4 were created in order; any other count overwrites by ID.
            if (rs.getNumRecords() == 4) {
                useAddRecord = true;
            } else {
                useAddRecord = false;
            }
            writeRecord(rs, profile, 5);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Ex in saveDB");
            e.printStackTrace();
        }
    }

    /**
     * Same as saveTrack but for record 6, appended only when exactly five records exist, and read
     * back by loadCar into carHeader and carData.
     */
    public final void saveCar(String name, String tag) {
        RecordStore rs = null;
        byte[] backup = null;

        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                dos.writeUTF(name);
                dos.writeUTF(tag);

                backup = baos.toByteArray();
            } catch (Exception e) {
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
            if (rs.getNumRecords() == 5) {
                useAddRecord = true;
            } else {
                useAddRecord = false;
            }
            writeRecord(rs, backup, 6);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Ex in saveDB");
            e.printStackTrace();
        }
    }

    /**
     * With fewer than three records the store counts as new: it is closed, the fields are reset
     * and saveAllData writes all six records, leaving the defaults in memory. Otherwise only the
     * two flags are read, and a stored byte other than 1 counts as muted.
     */
    public final void loadSettings() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            int iNumRecords = rs.getNumRecords();
            if (iNumRecords < 3) {
                rs.closeRecordStore();
                resetToDefaults();
                saveAllData();
                return;
            }

            //first the sound
            soundMuted = rs.getRecord(1)[0] == 1 ? false : true;

            //then music
            musicMuted = rs.getRecord(2)[0] == 1 ? false : true;

            rs.closeRecordStore();
        } catch (Exception e) {
        } finally {
        }
    }

    /**
     * Loads record 3, or record 4 when copy is true, through deserialize; a missing record throws
     * before deserialize runs, so the fields stay as they were.
     */
    public final void loadGameData(boolean copy) {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);

            if (copy == false) {
                deserialize(rs.getRecord(3));
            } else {
                deserialize(rs.getRecord(4));
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Ex in readGameData");
            e.printStackTrace();
        }
    }

    /**
     * Reads record 5 as two UTF strings; any failure, including a missing record or the one-byte
     * placeholder, is swallowed and the fields not yet read keep what they held.
     */
    public final void loadTrack() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            DataInputStream dis = null;
            try {
                byte[] profile = rs.getRecord(5);
                dis = new DataInputStream(new ByteArrayInputStream(profile));
                trackHeader = dis.readUTF();
                trackData = dis.readUTF();
            } catch (Exception e) {
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Works like loadTrack, but on record 6 and into carHeader and carData.
     */
    public final void loadCar() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            DataInputStream dis = null;
            try {
                byte[] backup = rs.getRecord(6);
                dis = new DataInputStream(new ByteArrayInputStream(backup));
                carHeader = dis.readUTF();
                carData = dis.readUTF();
            } catch (Exception e) {
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }


    /**
     * Sets only paused; resetToDefaults calls it, so the defaults carry paused as true into the
     * next archive.
     */
    public final void markDirty() {
        paused = true;
    }

    /**
     * Resets the flags, score, unlocked-track counts and leaderboard, allocating the 25-slot
     * arrays that serialize needs; race-state fields such as car positions are left untouched and
     * nothing is written to the store here.
     */
    public final void resetToDefaults() {
        markDirty();
        hasSavedGame = false;
        score = 0;
        soundMuted = false;
        musicMuted = false;
        playerNames = new String[25];
        bestTimes = new int[25][1][3];

        unlockedTimeAchieverTracks = 1;
        unlockedQuickRaceTracks = 1;
        playerNames[0] = "WWWWWW";
        playerNames[1] = "Kestrel";
        playerNames[2] = "Nyla";
        playerNames[3] = "Torin";
        playerNames[4] = "Vela";
        playerNames[5] = "Orla";
        playerNames[6] = "Dax";
        playerNames[7] = "Lumi";
        playerNames[8] = "Fenna";
        playerNames[9] = "Zari";
        playerNames[10] = "Bram";
        playerNames[11] = "Kestrel";
        playerNames[12] = "Nyla";
        playerNames[13] = "Torin";
        playerNames[14] = "Vela";
        playerNames[15] = "Orla";
        playerNames[16] = "Dax";
        playerNames[17] = "Lumi";
        playerNames[18] = "Fenna";
        playerNames[19] = "Zari";
        playerNames[20] = "Bram";
        playerNames[21] = "Kestrel";
        playerNames[22] = "Nyla";
        playerNames[23] = "Torin";
        playerNames[24] = "Vela";
        // Each slot gets one triplet in its [i][0] row, matching the 75 ints serialize writes.
        bestTimes[0][0][0] = 1;
        bestTimes[0][0][1] = 30;
        bestTimes[0][0][2] = 8;


        bestTimes[1][0][0] = 1;
        bestTimes[1][0][1] = 0;
        bestTimes[1][0][2] = 40;

        bestTimes[2][0][0] = 1;
        bestTimes[2][0][1] = 30;
        bestTimes[2][0][2] = 30;


        bestTimes[3][0][0] = 1;
        bestTimes[3][0][1] = 30;
        bestTimes[3][0][2] = 52;

        bestTimes[4][0][0] = 1;
        bestTimes[4][0][1] = 40;
        bestTimes[4][0][2] = 10;

        bestTimes[5][0][0] = 1;
        bestTimes[5][0][1] = 30;
        bestTimes[5][0][2] = 13;

        bestTimes[6][0][0] = 1;
        bestTimes[6][0][1] = 0;
        bestTimes[6][0][2] = 43;

        bestTimes[7][0][0] = 1;
        bestTimes[7][0][1] = 30;
        bestTimes[7][0][2] = 30;


        bestTimes[8][0][0] = 1;
        bestTimes[8][0][1] = 30;
        bestTimes[8][0][2] = 20;

        bestTimes[9][0][0] = 1;
        bestTimes[9][0][1] = 30;
        bestTimes[9][0][2] = 10;

        bestTimes[10][0][0] = 2;
        bestTimes[10][0][1] = 31;
        bestTimes[10][0][2] = 8;


        bestTimes[11][0][0] = 1;
        bestTimes[11][0][1] = 35;
        bestTimes[11][0][2] = 40;

        bestTimes[12][0][0] = 2;
        bestTimes[12][0][1] = 30;
        bestTimes[12][0][2] = 30;


        bestTimes[13][0][0] = 3;
        bestTimes[13][0][1] = 5;
        bestTimes[13][0][2] = 20;

        bestTimes[14][0][0] = 3;
        bestTimes[14][0][1] = 30;
        bestTimes[14][0][2] = 10;

        bestTimes[15][0][0] = 3;
        bestTimes[15][0][1] = 30;
        bestTimes[15][0][2] = 50;

        bestTimes[16][0][0] = 2;
        bestTimes[16][0][1] = 30;
        bestTimes[16][0][2] = 40;

        bestTimes[17][0][0] = 3;
        bestTimes[17][0][1] = 30;
        bestTimes[17][0][2] = 30;


        bestTimes[18][0][0] = 4;
        bestTimes[18][0][1] = 1;
        bestTimes[18][0][2] = 20;

        bestTimes[19][0][0] = 4;
        bestTimes[19][0][1] = 30;
        bestTimes[19][0][2] = 10;

        bestTimes[20][0][0] = 4;
        bestTimes[20][0][1] = 30;
        bestTimes[20][0][2] = 8;


        bestTimes[21][0][0] = 3;
        bestTimes[21][0][1] = 30;
        bestTimes[21][0][2] = 40;

        bestTimes[22][0][0] = 4;
        bestTimes[22][0][1] = 30;
        bestTimes[22][0][2] = 30;

        bestTimes[23][0][0] = 5;
        bestTimes[23][0][1] = 0;
        bestTimes[23][0][2] = 20;

        bestTimes[24][0][0] = 5;
        bestTimes[24][0][1] = 6;
        bestTimes[24][0][2] = 10;
    }

    /**
     * Name of the single record store that every load and save opens, creating it if absent.
     */
    private static final String RS_NAME = "SizzlingCars";
}
