package com.lanrimex.banghajimp3offline;

final class Audio619374$18 implements Runnable {
    final Audio619374 owner;
    final AudioItem item;

    Audio619374$18(Audio619374 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio619374.access$5300(owner);
        Audio619374.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio619374.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
