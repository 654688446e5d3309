package com.melvario.utils;

import java.util.ArrayList;

import app.model.Album;
import app.model.Artist;
import app.model.Song;
import app.model.User;

/**
 * State shared by the whole app: the server's address and settings, the signed-in user, the
 * play queue and the device library once it is loaded.
 */
public class AppSettings {

    /** Read from R.string.server_url when the app starts, unless already set. */
    public static String serverUrl;

    /** The signed-in user; a guest with id "" until login. */
    public static User currentUser = new User("", "", "");
    /**
     * True only after login, and false again after logout; the tests reset it before each test.
     */
    public static boolean isLogged = false;
    public static Boolean isAppOpen = false;

    /** Kept in the app's preferences; the settings screen switches it. */
    public static boolean isUpdateCheckEnabled = true;

    /** Settings the version check stores from the server. */
    public static String latestVersionCode = "", updateMessage = "", adNetwork = "", nativeAdType = "", nativeAdId = "";
    public static boolean isNativeAdEnabled = false;

    /** The text of the last submitted search, spaces as %20. */
    public static String searchText = "";

    /** The songs PlayerService plays, the one playing, and the list they came from. */
    public static ArrayList<Song> playQueue = new ArrayList<>();
    /**
     * Index into playQueue of the song playing. A tap on item 2 of a list sets it to 2.
     */
    public static int playPosition = 0;
    /**
     * Names the list the queue came from, such as "trend" or "recent". A tap in the same list
     * keeps the queue, and a tap in another list replaces it.
     */
    public static String currentSourceType = "";
    public static boolean isNewQueue = false;

    /** True when the queue streams from the server, false when it plays files. */
    public static boolean isOnline = true;
    public static boolean isOnlinePlay = true;

    /** The device's albums and artists, loaded once from MediaStore. */
    public static ArrayList<Album> albums = new ArrayList<>();
    public static ArrayList<Artist> artists = new ArrayList<>();
}
