import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameStorage {
    public boolean soundMuted;
    public boolean musicMuted;
    public int score = 0;
    public boolean dirty;
    public boolean hasSavedGame;
    public int highScore;
    public int coins;
    public boolean[] levelUnlocked = new boolean[4];
    public boolean[] levelCompleted = new boolean[4];
    public boolean[] levelStarred = new boolean[4];
    public boolean hasNewCar;
    public int[] carPrices = new int[4];
    public int[] carY = new int[4];
    public byte[] carUpgrades = new byte[4];
    public int totalDistance;
    public int totalTime;
    public byte[] controlModes = new byte[3];
    public boolean tutorialDone;
    public boolean introShown;
    public boolean helpShown;
    public boolean[] carOwned = new boolean[4];
    public byte engineLevel;
    public byte tireLevel;
    public int cash;
    public byte brakeLevel;
    public byte nitroLevel;
    public byte armorLevel;
    public byte suspensionLevel;
    public byte paintLevel;
    public byte[] carColors = new byte[4];
    public byte[] carWheels = new byte[4];
    public byte selectedCar;
    public byte selectedLevel;
    public byte[] carDamage = new byte[4];
    public boolean[] carUnlocked = new boolean[4];
    public String playerName = "";
    public String[] playerNames;
    public int[][][] levelConfig;
    public byte selectedCarSlot;
    public byte selectedCarSlotAlt;
    public byte musicVolume;
    public byte sfxVolume;
    public byte vibrationLevel;

    public String profileName;
    public String profileTag;
    public String backupName;
    public String backupTag;

    boolean useAddRecord;

    final byte[] serialize() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] ret = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeInt(score);
            dos.writeBoolean(hasSavedGame);
            dos.writeBoolean(dirty);

            dos.writeInt(highScore);

            dos.writeInt(coins);
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(levelUnlocked[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(levelCompleted[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(levelStarred[i]);
            }

            dos.writeBoolean(hasNewCar);

            for (int i = 0; i < 4; i++) {
                dos.writeInt(carPrices[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeInt(carY[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeByte(carUpgrades[i]);
            }

            dos.writeInt(totalDistance);
            dos.writeInt(totalTime);

            for (int i = 0; i < 3; i++) {
                dos.writeByte(controlModes[i]);
            }

            dos.writeBoolean(tutorialDone);
            dos.writeBoolean(introShown);
            dos.writeBoolean(helpShown);

            dos.writeByte(this.engineLevel);
            dos.writeByte(this.tireLevel);

            dos.writeInt(cash);

            dos.writeByte(brakeLevel);
            dos.writeByte(nitroLevel);
            dos.writeByte(armorLevel);
            dos.writeByte(suspensionLevel);
            dos.writeByte(paintLevel);

            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(carOwned[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeByte(carColors[i]);
            }
            for (int i = 0; i < 4; i++) {
                dos.writeByte(carWheels[i]);
            }

            dos.writeByte(selectedLevel);

            for (int i = 0; i < 4; i++) {
                dos.writeByte(carDamage[i]);
            }

            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(carUnlocked[i]);
            }

            dos.writeUTF(this.playerName);
            for (int i = 0; i < 25; i++) {
                dos.writeUTF(playerNames[i]);
            }

            for (int i = 0; i < 25; i++) {
                for (int k = 0; k < 3; k++) {
                    dos.writeInt(levelConfig[i][0][k]);

                }
            }
            dos.writeByte(selectedCar);

            // only one of the two car slots is stored, chosen by hasNewCar
            if (hasNewCar == false) {
                dos.writeByte(selectedCarSlot);
            } else {
                dos.writeByte(selectedCarSlotAlt);
            }

            dos.writeByte(musicVolume);
            dos.writeByte(sfxVolume);
            dos.writeByte(vibrationLevel);


            ret = baos.toByteArray();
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
        return ret;
    }

    final void deserialize(byte[] in) {
        DataInputStream dis = null;
        try {

            dis = new DataInputStream(new ByteArrayInputStream(in));

            score = (int) dis.readInt();
            hasSavedGame = dis.readBoolean();
            dirty = dis.readBoolean();
            highScore = (int) dis.readInt();
            coins = (int) dis.readInt();
            for (int i = 0; i < 4; i++) {
                levelUnlocked[i] = dis.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                levelCompleted[i] = dis.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                levelStarred[i] = dis.readBoolean();
            }
            hasNewCar = dis.readBoolean();
            for (int i = 0; i < 4; i++) {
                carPrices[i] = (int) dis.readInt();
            }
            for (int i = 0; i < 4; i++) {
                carY[i] = (int) dis.readInt();
            }
            for (int i = 0; i < 4; i++) {
                carUpgrades[i] = (byte) dis.readByte();
            }
            totalDistance = (int) dis.readInt();
            totalTime = (int) dis.readInt();
            for (int i = 0; i < 3; i++) {
                controlModes[i] = (byte) dis.readByte();
            }
            tutorialDone = dis.readBoolean();
            introShown = dis.readBoolean();
            helpShown = dis.readBoolean();

            this.engineLevel = dis.readByte();
            this.tireLevel = dis.readByte();
            cash = (int) dis.readInt();

            brakeLevel = dis.readByte();
            nitroLevel = dis.readByte();
            armorLevel = dis.readByte();
            suspensionLevel = dis.readByte();
            paintLevel = dis.readByte();

            for (int i = 0; i < 4; i++) {
                carOwned[i] = dis.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                carColors[i] = (byte) dis.readByte();
            }
            for (int i = 0; i < 4; i++) {
                carWheels[i] = dis.readByte();
            }
            selectedLevel = dis.readByte();


            for (int i = 0; i < 4; i++) {
                carDamage[i] = dis.readByte();
            }


            for (int i = 0; i < 4; i++) {
                carUnlocked[i] = dis.readBoolean();
            }
            this.playerName = dis.readUTF();

            playerNames = new String[25];
            levelConfig = new int[25][1][3];

            for (int i = 0; i < 25; i++) {
                playerNames[i] = dis.readUTF();
            }

            for (int i = 0; i < 25; i++) {
                for (int k = 0; k < 3; k++) {
                    levelConfig[i][0][k] = (int) dis.readInt();

                }
            }


            selectedCar = dis.readByte();
            // only one of the two car slots is stored, chosen by hasNewCar
            if (hasNewCar == false) {
                selectedCarSlot = dis.readByte();
            } else {
                selectedCarSlotAlt = dis.readByte();
            }


            musicVolume = (byte) dis.readByte();
            sfxVolume = (byte) dis.readByte();
            vibrationLevel = (byte) dis.readByte();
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

    public final void saveSettings() {
        saveRecords(false);
    }

    public final void saveAllData() {
        saveRecords(true);
    }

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
            writeRecord(rs, t, 1);

            //then the music mode
            t[0] = (!musicMuted) ? (byte) 1 : 0;
            writeRecord(rs, t, 2);

            if (saveGame) {
                // records 3 and 4 hold the game archive and its copy
                writeRecord(rs, serialize(), 3);
                boolean newCar = hasNewCar;
                hasNewCar = true;
                writeRecord(rs, serialize(), 4);
                hasNewCar = newCar;
                writeRecord(rs, "1".getBytes(), 5);
                writeRecord(rs, "1".getBytes(), 6);

            }

            rs.closeRecordStore();
        } catch (Exception e) {
        } finally {
        }
    }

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

    public final void saveProfile(String name, String tag) {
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

    public final void saveBackup(String name, String tag) {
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

    public final void loadProfile() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            DataInputStream dis = null;
            try {
                byte[] profile = rs.getRecord(5);
                dis = new DataInputStream(new ByteArrayInputStream(profile));
                profileName = dis.readUTF();
                profileTag = dis.readUTF();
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

    public final void loadBackup() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RS_NAME, true);
            DataInputStream dis = null;
            try {
                byte[] backup = rs.getRecord(6);
                dis = new DataInputStream(new ByteArrayInputStream(backup));
                backupName = dis.readUTF();
                backupTag = dis.readUTF();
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


    public final void markDirty() {
        dirty = true;
    }

    public final void resetToDefaults() {
        markDirty();
        hasSavedGame = false;
        score = 0;
        soundMuted = false;
        musicMuted = false;
        playerNames = new String[25];
        levelConfig = new int[25][1][3];

        selectedCarSlot = 1;
        selectedCarSlotAlt = 1;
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
        levelConfig[0][0][0] = 1;
        levelConfig[0][0][1] = 30;
        levelConfig[0][0][2] = 8;


        levelConfig[1][0][0] = 1;
        levelConfig[1][0][1] = 0;
        levelConfig[1][0][2] = 40;

        levelConfig[2][0][0] = 1;
        levelConfig[2][0][1] = 30;
        levelConfig[2][0][2] = 30;


        levelConfig[3][0][0] = 1;
        levelConfig[3][0][1] = 30;
        levelConfig[3][0][2] = 52;

        levelConfig[4][0][0] = 1;
        levelConfig[4][0][1] = 40;
        levelConfig[4][0][2] = 10;

        levelConfig[5][0][0] = 1;
        levelConfig[5][0][1] = 30;
        levelConfig[5][0][2] = 13;

        levelConfig[6][0][0] = 1;
        levelConfig[6][0][1] = 0;
        levelConfig[6][0][2] = 43;

        levelConfig[7][0][0] = 1;
        levelConfig[7][0][1] = 30;
        levelConfig[7][0][2] = 30;


        levelConfig[8][0][0] = 1;
        levelConfig[8][0][1] = 30;
        levelConfig[8][0][2] = 20;

        levelConfig[9][0][0] = 1;
        levelConfig[9][0][1] = 30;
        levelConfig[9][0][2] = 10;

        levelConfig[10][0][0] = 2;
        levelConfig[10][0][1] = 31;
        levelConfig[10][0][2] = 8;


        levelConfig[11][0][0] = 1;
        levelConfig[11][0][1] = 35;
        levelConfig[11][0][2] = 40;

        levelConfig[12][0][0] = 2;
        levelConfig[12][0][1] = 30;
        levelConfig[12][0][2] = 30;


        levelConfig[13][0][0] = 3;
        levelConfig[13][0][1] = 5;
        levelConfig[13][0][2] = 20;

        levelConfig[14][0][0] = 3;
        levelConfig[14][0][1] = 30;
        levelConfig[14][0][2] = 10;

        levelConfig[15][0][0] = 3;
        levelConfig[15][0][1] = 30;
        levelConfig[15][0][2] = 50;

        levelConfig[16][0][0] = 2;
        levelConfig[16][0][1] = 30;
        levelConfig[16][0][2] = 40;

        levelConfig[17][0][0] = 3;
        levelConfig[17][0][1] = 30;
        levelConfig[17][0][2] = 30;


        levelConfig[18][0][0] = 4;
        levelConfig[18][0][1] = 1;
        levelConfig[18][0][2] = 20;

        levelConfig[19][0][0] = 4;
        levelConfig[19][0][1] = 30;
        levelConfig[19][0][2] = 10;

        levelConfig[20][0][0] = 4;
        levelConfig[20][0][1] = 30;
        levelConfig[20][0][2] = 8;


        levelConfig[21][0][0] = 3;
        levelConfig[21][0][1] = 30;
        levelConfig[21][0][2] = 40;

        levelConfig[22][0][0] = 4;
        levelConfig[22][0][1] = 30;
        levelConfig[22][0][2] = 30;

        levelConfig[23][0][0] = 5;
        levelConfig[23][0][1] = 0;
        levelConfig[23][0][2] = 20;

        levelConfig[24][0][0] = 5;
        levelConfig[24][0][1] = 6;
        levelConfig[24][0][2] = 10;
    }

    private static final String RS_NAME = "SizzlingCars";
}
