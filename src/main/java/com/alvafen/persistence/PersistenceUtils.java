package com.alvafen.persistence;

/**
 * Version of the locally stored model. A user saved under another version gets the whole model
 * downloaded again.
 */
public class PersistenceUtils {

    private static final int DB_VERSION = 1;

    public static int getDBVersion() {
        return DB_VERSION;
    }
}
