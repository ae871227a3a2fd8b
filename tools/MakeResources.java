/*
 * Generates the game's resource files from tables and constants held in the code, writing each
 * into one output folder. main stores the folder in a static field before any writer runs, because
 * save resolves every file name against it. Each writer builds its bytes in memory through a
 * DataOutputStream, which writes big-endian, and passes them to save in one piece. The M3G model
 * is the exception: little turns numbers into little-endian bytes, and section and headerObject
 * wrap objects in the layout the Loader stub reads back. Pictures and tunes are produced on the
 * fly by png and midi.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

import javax.imageio.ImageIO;

// Writes the game's resources into the folder given (src/main/resources): the screen tables,
// fonts, strings, outfits, audio, the placeholder images and the plane model, each in the
// format that its reader in Main (or the M3G Loader) expects.
// Run: java tools/MakeResources.java src/main/resources
public class MakeResources {
    /**
     * Set once in main from the first argument; every file is written directly inside it, with no
     * subfolders.
     */
    private static File folder;

    // action ids of GameFlow.runAction
    private static final int RESET_ALL = 1, SAVE_RECORDS = 2, START_NEW_GAME = 4, UPDATE_PLAYING = 6, PAUSE_GAMEPLAY = 8,
            RESET_LEVEL = 9, SELECT_LEVEL = 10, START_LOADING = 11, INSERT_HIGH_SCORE = 14, CLEAR_NAME = 15,
            PLAY_TITLE_MUSIC = 16, PLAY_GAME_MUSIC = 17, STOP_MUSIC = 18, TOGGLE_SOUND = 19, BUILD_WORLD = 20,
            RESUME_GAMEPLAY = 21, UPDATE_STARTING = 22, TOGGLE_FLAG = 23;
    // condition ids of GameFlow.checkCondition
    private static final int CAN_CONTINUE = 1, IS_LEVEL_LOCKED = 2, IS_HIGH_SCORE = 4, IS_NAME_EMPTY = 5;

    public static void main(String[] args) throws IOException {
        // The output folder must be given as the first argument, or this line throws.
        folder = new File(args[0]);
        // Creates missing parent folders as well; an existing folder is left as it is.
        folder.mkdirs();
        // Each writer creates only its own files and reads none back, so their order matters only
        // in that folder must already be set.
        writeTables();
        writeFonts();
        writeStrings();
        writeOutfits();
        writeAudio();
        writeImages();
        writeModel();
    }

    private static void save(String name, byte[] data) throws IOException {
        // A file of the same name is overwritten.
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(data);
        out.close();
    }

    // Table format of Main.loadTables: 3 header bytes, table count, then per table the
    // column count, each column's byte size, the row count and the cells big-endian.
    private static void writeTables() throws IOException {
        // screens: once, transition, type, pending, content, enter, action, leave, pager, pager text
        int[][] screens = new int[30][];
        for (int state = 0; state < 30; state++) {
            // The default row: all columns zero except pending, which is -1. States not
            // overwritten below (0, 5, 7, 9, 11, 13, 15, 16, 18, 25, 26) keep it.
            screens[state] = new int[] {0, 0, 0, -1, 0, 0, 0, 0, 0, 0};
        }
        screens[1] = new int[] {0, 0, 0, -1, 0, PLAY_TITLE_MUSIC, 0, 0, 0, 0};
        screens[2] = new int[] {0, 0, 1, -1, 0, PLAY_TITLE_MUSIC, 0, 0, 0, 0};
        screens[3] = new int[] {BUILD_WORLD, 0, 0, -1, 0, 0, 0, 0, 0, 0};
        screens[4] = new int[] {0, 0, 0, -1, 0, 0, 0, 0, 1, 0};
        screens[6] = new int[] {0, 0, 1, -1, 1, 0, 0, 0, 0, 1};
        screens[8] = new int[] {0, 0, 1, -1, 0, 0, 0, 0, 0, 0};
        screens[10] = new int[] {0, 0, 1, -1, 1, 0, 0, 0, 0, 2};
        screens[12] = new int[] {0, 0, 1, -1, 0, 0, 0, 0, 1, 0};
        screens[14] = new int[] {0, 0, 1, -1, 0, 0, 0, 0, 0, 0};
        screens[17] = new int[] {0, 0, 1, -1, 0, CLEAR_NAME, 0, 0, 0, 0};
        screens[19] = new int[] {0, 0, 1, 0, 0, 0, UPDATE_STARTING, 0, 0, 0};
        screens[20] = new int[] {0, 0, 1, -1, 0, RESUME_GAMEPLAY, UPDATE_PLAYING, PAUSE_GAMEPLAY, 0, 0};
        // 3000 is the only transition value above 255, which is why the transition column is
        // written two bytes wide.
        screens[21] = new int[] {0, 3000, 0, -1, 0, STOP_MUSIC, 0, 0, 0, 0};
        screens[22] = new int[] {0, 3000, 0, -1, 0, STOP_MUSIC, 0, 0, 0, 0};
        screens[23] = new int[] {0, 0, 0, 0, 0, SAVE_RECORDS, 0, 0, 0, 0};
        screens[24] = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        screens[27] = new int[] {0, 0, 0, 3, 0, PLAY_GAME_MUSIC, 0, 0, 4, 0};
        screens[28] = new int[] {0, 0, 1, -1, 0, 0, 0, 0, 0, 0};
        screens[29] = new int[] {0, 0, 1, -1, 0, START_LOADING, 0, 0, 0, 0};

        // event slots: 0 left soft key, 1 right soft key, 2 menu item, 3 never shown
        int[][] slots = new int[47][];
        for (int event = 0; event < slots.length; event++) {
            // Every one of the 47 events starts in slot 3; the loops below move the ones that are
            // shown.
            slots[event] = new int[] {3};
        }
        // left and right are read with the same index, so both must keep the same length (five
        // each).
        int[] left = {1, 2, 3, 5, 13};
        int[] right = {0, 4, 7, 9, 14};
        for (int i = 0; i < left.length; i++) {
            // Labels are string 6 + event: event 5 lands in slot 0 labelled string 11 "Select",
            // while event 7 lands in slot 1 labelled string 13 "Back".
            slots[left[i]][0] = 0;
            slots[right[i]][0] = 1;
        }
        for (int event = 16; event <= 34; event++) {
            // Covers 16 to 34 except 26 and 27, so 17 menu items; event 28, for example, is
            // labelled string 34, "Green Valley".
            if (event < 26 || event > 27) {
                slots[event][0] = 2;
            }
        }

        // sequences: condition, answer if true, answer if false, action if true, action if false
        int[][] sequences = {
            {IS_LEVEL_LOCKED, -3, 31, 0, RESET_ALL},
            {IS_LEVEL_LOCKED, 27, 27, RESET_LEVEL, RESET_LEVEL},
            {CAN_CONTINUE, 33, 24, 0, 0},
            {IS_HIGH_SCORE, 17, 23, 0, 0},
            {IS_NAME_EMPTY, -3, 23, 0, INSERT_HIGH_SCORE},
        };

        // screen slots: state, event, answer, action, condition
        int[][] links = {
            {29, 46, 1, 0, 0},
            {1, 42, 2, 0, 0},
            {2, 5, -2, 0, 0}, {2, 20, 4, RESET_ALL, 0}, {2, 21, 12, 0, 0}, {2, 22, 8, 0, 0}, {2, 23, 14, 0, 0}, {2, 9, -1, 0, 0},
            {4, 5, 27, START_NEW_GAME, 0}, {4, 7, 2, 0, 0},
            {12, 5, -2, 0, 0}, {12, 7, 2, 0, 0},
            {12, 28, 30, SELECT_LEVEL, 0}, {12, 29, 30, SELECT_LEVEL, 0}, {12, 30, 30, SELECT_LEVEL, 0}, {12, 31, 30, SELECT_LEVEL, 0},
            {12, 32, 30, SELECT_LEVEL, 0}, {12, 33, 30, SELECT_LEVEL, 0}, {12, 34, 30, SELECT_LEVEL, 0},
            {8, 7, 2, 0, 0}, {8, 2, 2, 0, 0},
            {14, 5, -2, 0, 0}, {14, 7, 2, SAVE_RECORDS, 0}, {14, 18, 0, TOGGLE_SOUND, 0}, {14, 19, 0, TOGGLE_FLAG, 0},
            {14, 24, 6, 0, 0}, {14, 25, 10, 0, 0},
            {6, 7, 14, 0, 0}, {6, 2, 2, SAVE_RECORDS, 0},
            {10, 7, 14, 0, 0}, {10, 2, 2, SAVE_RECORDS, 0},
            {27, 3, 3, 0, 0}, {27, 4, 2, 0, 0},
            {3, 45, 19, RESUME_GAMEPLAY, 0},
            {19, 0, 20, 0, 0},
            {20, 13, 28, 0, 0}, {20, 14, 19, 0, 0}, {20, 43, 21, 0, 0}, {20, 44, 22, 0, 0},
            {28, 5, -2, 0, 0}, {28, 16, 20, 0, 0}, {28, 17, 2, 0, 0}, {28, 18, 0, TOGGLE_SOUND, 0}, {28, 19, 0, TOGGLE_FLAG, 0},
            {21, 41, 32, 0, 0}, {21, 42, 32, 0, 0},
            {24, 0, 27, RESET_LEVEL, 0}, {24, 2, 2, 0, 0},
            {22, 41, 33, 0, 0}, {22, 42, 33, 0, 0},
            {17, 0, 34, 0, 0},
            {23, 0, 2, 0, 0}, {23, 1, 8, 0, 0},
        };

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three header bytes, then the table count, which must match the four writeTable calls
        // below.
        out.writeBytes("TBL");
        out.writeByte(4);
        // Ten sizes for the ten screen columns; only the transition column is two bytes, so a
        // pending of -1 in a one-byte column is written as 0xFF.
        writeTable(out, screens, new int[] {1, 2, 1, 1, 1, 1, 1, 1, 1, 1});
        writeTable(out, slots, new int[] {1});
        writeTable(out, sequences, new int[] {1, 1, 1, 1, 1});
        writeTable(out, links, new int[] {1, 1, 1, 1, 1});
        save("tables", bytes.toByteArray());
    }

    private static void writeTable(DataOutputStream out, int[][] rows, int[] sizes) throws IOException {
        // Column count, each size and the row count are single bytes, so a table must stay below
        // 256 rows; here they have 30, 47, 5 and 53 rows.
        out.writeByte(sizes.length);
        for (int column = 0; column < sizes.length; column++) {
            out.writeByte(sizes[column]);
        }
        out.writeByte(rows.length);
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < sizes.length; column++) {
                // Writes the most significant byte first: for 3000 (0x0BB8) in a two-byte column,
                // part 1 gives 0x0B and part 0 gives 0xB8.
                for (int part = sizes[column] - 1; part >= 0; part--) {
                    // writeByte keeps only the low 8 bits of the shifted value, which also
                    // truncates anything that does not fit the column.
                    out.writeByte(rows[row][column] >> (8 * part));
                }
            }
        }
    }

    // Five system fonts (type 0): flags (face | style | size), r, g, b, spacing, baseline offset
    private static void writeFonts() throws IOException {
        // Seven values per font, matching the seven fields in the comment above.
        int[][] fonts = {
            {0, 0, 0, 0, 0, 0, 0},
            {0, 8 | 1, 64, 32, 0, 0, 0},
            {0, 8, 255, 255, 255, 0, 0},
            {0, 16 | 1, 64, 32, 0, 0, 0},
            {0, 8, 48, 32, 16, 0, 0},
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("FNT");
        out.writeByte(fonts.length);
        for (int i = 0; i < fonts.length; i++) {
            // The entry length goes first as a short (7 here), so a reader can step over the bytes
            // that follow.
            out.writeShort(fonts[i].length);
            for (int j = 0; j < fonts[i].length; j++) {
                // Colour values up to 255 fit, since writeByte keeps only the low 8 bits.
                out.writeByte(fonts[i][j]);
            }
        }
        save("fonts", bytes.toByteArray());
    }

    // Format of Main.readStrings: 3 header bytes, count, then id, size and the UTF text.
    // Menu labels are string 6 + event; '|' breaks a line in paged text.
    private static void writeStrings() throws IOException {
        // Ids run from 0 to 82; ids left null are skipped, not written as empty strings.
        String[] strings = new String[83];
        strings[6] = "OK";
        strings[7] = "Scores";
        strings[8] = "Menu";
        strings[9] = "Start";
        strings[10] = "Quit";
        strings[11] = "Select";
        strings[13] = "Back";
        strings[15] = "Exit";
        strings[19] = "Pause";
        strings[20] = "Help";
        strings[22] = "Continue";
        strings[23] = "Quit";
        strings[24] = "Sound";
        strings[25] = "Controls";
        strings[26] = "Adventure";
        strings[27] = "Free flight";
        strings[28] = "High scores";
        strings[29] = "Options";
        strings[30] = "Help";
        strings[31] = "About";
        strings[33] = "Adventure";
        String[] levels = {"Green Valley", "Blue Coast", "Sunny Hills", "Lake Land", "Rainy Bay", "High Peaks", "Storm Front"};
        String[] descriptions = {
            "Calm air over green fields. A first flight.",
            "Gates over the sea, and the wind picks up.",
            "Gates and stars among the hills.",
            "Over the lakes the gates come faster.",
            "Rain pushes the plane down. Keep it up.",
            "Thin air and a quick pace over the peaks.",
            "The last and longest flight, through the storm.",
        };
        // Level 0 fills string 34 with its name, 53 with its description and 61 with its paged
        // text; these three ranges end at 40, 59 and 67, so they never overlap the fixed ids set
        // around them.
        for (int level = 0; level < 7; level++) {
            strings[34 + level] = levels[level];
            strings[53 + level] = descriptions[level];
            strings[61 + level] = levels[level] + "|" + descriptions[level] + "|Press Start to take off.";
        }
        strings[46] = "Normal";
        strings[47] = "Inverted";
        strings[48] = "Off";
        strings[49] = "Score";
        strings[50] = "Name:";
        strings[51] = "Locked. Fly the adventure to unlock it.";
        strings[52] = "Miss!";
        strings[60] = "Fly your little plane through seven lands. Pass every gate!";
        strings[68] = "Well flown!";
        strings[69] = "On to the next land.";
        strings[70] = "Loop bonus";
        strings[71] = "Star bonus";
        strings[72] = "Combo";
        strings[73] = "Level done";
        strings[74] = "Next level unlocked!";
        strings[75] = "Game over";
        strings[76] = "You have flown the whole adventure!";
        strings[77] = "New high score!";
        strings[78] = "Level complete";
        strings[79] = "Fly through the gates. Arrows steer, 1 3 7 9 roll the plane.";
        strings[80] = "Fly your plane through the gates and catch the stars.|"
                + "Arrows steer up, down, left and right.|"
                + "1 3 7 9 roll the plane: a full roll gives a loop bonus.|"
                + "The middle of a gate scores; missing a gate costs a life.|"
                + "Stars in a row make a combo.|"
                + "Left soft key pauses, right soft key shows the help.|"
                + "Adventure flies all seven lands in turn; free flight flies one land you have reached.";
        strings[81] = "Propeller Flight|Version 1.0|A 3D flight through gates and stars over seven lands.";
        // The count is computed first because the header needs it before any entry is written.
        int count = 0;
        for (int id = 0; id < strings.length; id++) {
            if (strings[id] != null) {
                count++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("STR");
        out.writeShort(count);
        for (int id = 0; id < strings.length; id++) {
            if (strings[id] != null) {
                out.writeShort(id);
                // The size includes the two-byte length that writeUTF puts before the text: "OK"
                // is 2 bytes of text plus 2, giving 4.
                out.writeShort(strings[id].getBytes("UTF-8").length + 2);
                out.writeUTF(strings[id]);
            }
        }
        save("strings", bytes.toByteArray());
    }

    private static byte[] png(int width, int height, int color) throws IOException {
        // Colours are 0xRRGGBB with no alpha, and every pixel gets the same colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Format of Main.readOutfitStream: 3 header bytes, palettes, images, then the outfits:
    // id, 7 bytes (anchor, speed, dx, dy, frame width, frame height, frame count), image index.
    // Every image is a plain placeholder.
    private static void writeOutfits() throws IOException {
        // Each row is width, height and colour; the row index is the image index that outfits
        // refer to.
        int[][] images = {
            {16, 16, 0xF0C020}, // 0 gate
            {16, 16, 0x40C040}, // 1 gate flown through
            {16, 16, 0xFF8000}, // 2 star
            {16, 16, 0xFFFFFF}, // 3 star caught
            {16, 20, 0x305080}, // 4 status bar tile
            {52, 70, 0x80B0E0}, // 5 level picture
            {52, 70, 0x808080}, // 6 locked level picture
            {12, 12, 0xE03030}, // 7 life
            {6, 4, 0xE03030}, // 8 progress marker
            {10, 165, 0x305080}, // 9 progress bar
            {162, 76, 0xFFF0C0}, // 10 message box
            {121, 25, 0xE0C080}, // 11 header
            {16, 16, 0x80B0E0}, // 12 level icon
            {8, 8, 0xC0C0C0}, // 13 volume step off
            {8, 8, 0x40A040}, // 14 volume step on
        };
        // Indexed by outfit id; ids left unset keep 0 and so use image 0.
        int[] imageOf = new int[51];
        int[] gates = {0, 3, 6, 9, 12};
        // Sets ids 2, 5, 8, 11 and 14 to image 1; ids 0, 3, 6, 9 and 12 keep image 0.
        for (int i = 0; i < gates.length; i++) {
            imageOf[gates[i] + 2] = 1;
        }
        imageOf[15] = 2;
        imageOf[16] = 3;
        imageOf[20] = 4;
        // Level 0 gets outfits 21 (picture), 29 (locked picture) and 42 (icon); level 6 ends at
        // 27, 35 and 48.
        for (int level = 0; level < 7; level++) {
            imageOf[21 + level] = 5;
            imageOf[29 + level] = 6;
            imageOf[42 + level] = 12;
        }
        imageOf[36] = 7;
        imageOf[37] = 8;
        imageOf[38] = 9;
        imageOf[39] = 10;
        imageOf[40] = 10;
        imageOf[41] = 11;
        imageOf[49] = 13;
        imageOf[50] = 14;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("OUT");
        // Zero palettes, in the position where the format puts the palettes before the images.
        out.writeShort(0);
        out.writeShort(images.length);
        for (int i = 0; i < images.length; i++) {
            byte[] data = png(images[i][0], images[i][1], images[i][2]);
            out.writeByte(0);
            // The length is written as a short, so each PNG must stay below 65536 bytes.
            out.writeShort(data.length);
            out.write(data);
        }
        out.writeShort(imageOf.length);
        for (int id = 0; id < imageOf.length; id++) {
            out.writeShort(id);
            // 7 is the size of the byte array that follows, the seven fields named in the format
            // comment.
            out.writeShort(7);
            out.write(new byte[] {20, 0, 0, 0, 0, 0, 0});
            out.writeByte(0);
            // An index into images, from 0 to 14.
            out.writeShort(imageOf[id]);
        }
        save("outfits", bytes.toByteArray());
    }

    // A short MIDI tune (format 0): one note per quarter, looped by the player.
    private static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // The first event, at delta time 0, is a program change to instrument 72 that sets the
        // sound for every note after it.
        track.write(new byte[] {0, (byte) 0xC0, 72});
        for (int i = 0; i < notes.length; i++) {
            // Per note: a note-on at delta 0 with velocity 96, then after a delta of 0x60 (96
            // ticks) the matching note-off. With 96 ticks per quarter set at the header, each note
            // lasts one quarter and the next begins at once.
            track.write(new byte[] {0, (byte) 0x90, (byte) notes[i], 96, 0x60, (byte) 0x80, (byte) notes[i], 0});
        }
        // The end-of-track meta event, which the standard requires as the track's last event.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // The header chunk length: six bytes for the three shorts that follow (format 0, one
        // track, 96 ticks per quarter).
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // Counts only the event bytes: for six notes 3 + 6 * 8 + 4 = 55.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    // Format of Main.loadAudio: count, then per track: present, looping, flags (1 = music),
    // source (-1 = data follows), length and the MIDI file. Track 0 title, track 1 game.
    private static void writeAudio() throws IOException {
        // Track 0 has six notes and track 1 has eight; their order sets which is the title tune
        // and which the game tune.
        byte[][] tracks = {midi(new int[] {60, 64, 67, 72, 67, 64}), midi(new int[] {67, 69, 71, 72, 71, 69, 67, 62})};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(tracks.length);
        for (int i = 0; i < tracks.length; i++) {
            out.writeBoolean(true);
            out.writeBoolean(true);
            // 1 is the music flag from the format comment above.
            out.writeByte(1);
            // The source -1, written as the byte 0xFF, means the MIDI data follows inline.
            out.writeByte(-1);
            // A short length, so a tune must stay under 65536 bytes; the title tune is 14 + 8 + 55
            // = 77 bytes.
            out.writeShort(tracks[i].length);
            out.write(tracks[i]);
        }
        save("audio", bytes.toByteArray());
    }

    private static void writeImages() throws IOException {
        save("logo.png", png(120, 60, 0x305080));
        save("logo.png2", png(120, 60, 0xE0A030));
        save("title.png", png(176, 208, 0x80B0E0));
        // Four sky colours, saved in order as bg1.png to bg4.png.
        int[] skies = {0x90C8F0, 0x70A8E0, 0x708090, 0x506070};
        for (int i = 0; i < skies.length; i++) {
            save("bg" + (i + 1) + ".png", png(240, 240, skies[i]));
        }
        save("cloud.png", png(64, 32, 0xFFFFFF));
        save("rain.png", png(176, 188, 0x506070));
    }

    // The plane model in the M3G file format: two root Groups, the plane and its propeller.
    private static void writeModel() throws IOException {
        // The body of one Group object: 14 bytes for Object3D and Transformable plus 12 for Node
        // and Group, 26 in all, laid out the way Loader.readGroup reads it.
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        // Object3D: user id, no tracks, no parameters; Transformable: no transforms
        group.write(new byte[12 + 2]);
        // Node: rendering, picking, alpha factor, scope (all), no alignment; Group: no children
        group.write(new byte[] {1, 1, (byte) 255, -1, -1, -1, -1, 0, 0, 0, 0, 0});
        // Type 9 is the Loader's GROUP. The same bytes appear twice but still become two separate
        // Groups; neither has children, so the Loader returns both as roots, in this order.
        byte[] groups = section(new byte[][] {group.toByteArray(), group.toByteArray()}, new int[] {9, 9});
        // The header field holding the size is always four bytes, so building it with 0 gives the
        // same section length. The header object is 23 bytes, its section 41 and the group section
        // 75, so the size comes to 12 + 41 + 75 = 128.
        int size = 12 + section(new byte[][] {headerObject(0)}, new int[] {0}).length + groups.length;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The same 12 bytes that Loader.load compares one by one before reading any section.
        file.write(new byte[] {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A});
        // The header section comes first; the Loader stores a null for it, so the two groups
        // become object indices 2 and 3.
        file.write(section(new byte[][] {headerObject(size)}, new int[] {0}));
        file.write(groups);
        save("plane.m3g", file.toByteArray());
    }

    // version 1.0, no external references, file size, content size, authoring field
    private static byte[] headerObject(int fileSize) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[] {1, 0, 0});
        // The total file size, then the same value again as the content size.
        header.write(little(fileSize));
        header.write(little(fileSize));
        // The authoring field, ended by the zero byte written next.
        header.write("placeholder".getBytes("US-ASCII"));
        header.write(0);
        return header.toByteArray();
    }

    /**
     * objects and types are parallel arrays: types[i] is the type byte of objects[i].
     */
    private static byte[] section(byte[][] objects, int[] types) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < objects.length; i++) {
            // write(int) keeps only the low byte, which is enough for the type ids 0 and 9 used
            // here.
            body.write(types[i]);
            body.write(little(objects[i].length));
            body.write(objects[i]);
        }
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        // Compression 0, the only value Loader.load accepts.
        section.write(0);
        // The total length counts the compression byte, both lengths, the body and the checksum: a
        // 28-byte body gives 1 + 4 + 4 + 28 + 4 = 41.
        section.write(little(1 + 4 + 4 + body.size() + 4));
        section.write(little(body.size()));
        section.write(body.toByteArray());
        Adler32 checksum = new Adler32();
        // The Adler-32 checksum covers every section byte written so far, before the checksum
        // itself is added; the Loader reads these four bytes and skips them.
        checksum.update(section.toByteArray());
        // getValue returns a long, and the cast keeps its low 32 bits, which hold the whole
        // checksum.
        section.write(little((int) checksum.getValue()));
        return section.toByteArray();
    }

    /**
     * Least significant byte first: 128 becomes 0x80, 0, 0, 0. Loader.readInt swaps the bytes back
     * after its big-endian read.
     */
    private static byte[] little(int value) {
        byte[] data = new byte[4];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (value >> (8 * i));
        }
        return data;
    }
}
