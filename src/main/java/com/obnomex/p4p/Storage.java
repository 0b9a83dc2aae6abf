/*
 * Chooses the folder for issue files. getActiveStorage builds a fresh Volume on each call, so
 * nothing is cached between calls.
 */
package com.obnomex.p4p;

import java.io.File;

/**
 * Where the app keeps its issues: the app's files folder, or its external files folder when asked
 * for and present.
 */
public class Storage {

    /** One storage place. */
    public static class Volume {
        protected final File dir;

        public Volume(File dir) {
            this.dir = dir;
        }

        public File getDir() {
            return dir;
        }

        /** Bytes free for the app on this place. */
        public long getFreeBytes() {
            return dir.getUsableSpace();
        }
    }

    private static final Storage instance = new Storage();

    public static Storage get() {
        return instance;
    }

    /** The storage in use: the external files folder with preferExternal when there is one. */
    public Volume getActiveStorage(boolean preferExternal) {
        App app = App.get();
        // getExternalFilesDir(null) is null when external storage is unavailable, so the code
        // falls back to the internal files folder.
        File external = preferExternal ? app.getExternalFilesDir(null) : null;
        return new Volume(external != null ? external : app.getFilesDir());
    }
}
