package com.lanmerix.Olgamp3.Bouzova;

/**
 * Looks up a track's information from its location.
 */
public final class TrackSearch {
    public interface Listener {
        void onFetch(FetchTask fetchTask);

        void onSearch(String searchQuery, int searchType);
    }

    private TrackSearch() {
    }

    /**
     * Searches by the item's title: a local file is type -1 and an http(s) URL type -3, and
     * either gets a FetchTask; any other location is type -2 and gets none.
     */
    public static void search(AudioItem item, Listener listener) {
        String location = (item.location == null) ? "" : item.location;
        int searchType = -2;
        if (location.startsWith("/")) {
            searchType = -1;
        } else if (location.startsWith("http://") || location.startsWith("https://")) {
            searchType = -3;
        }
        listener.onSearch(item.title, searchType);
        listener.onFetch((searchType == -2) ? null : new FetchTask(location));
    }
}
