/*
 * Search callbacks that pass a fetch task on to Audio519660.fetchTrackInfo together with this
 * item.
 */
package com.lanmerix.Olgamp3.Bouzova;

final class ItemSearchListener implements TrackSearch.Listener {
    final Audio519660 owner;
    final AudioItem audioItem;

    ItemSearchListener(Audio519660 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onFetch(FetchTask fetchTask) {
        Audio519660.fetchTrackInfo(owner, audioItem, fetchTask);
    }

    @Override
    public final void onSearch(String searchQuery, int searchType) {
        switch (searchType) {
            // Only these two search types store the query on the owner, and any other type is
            // ignored.
            case -3:
            case -1:
                owner.searchQuery = searchQuery;
                return;
        }
    }
}
