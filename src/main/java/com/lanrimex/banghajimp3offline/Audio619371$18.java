package com.lanrimex.banghajimp3offline;

final class Audio619371$18 implements Runnable {
    final Audio619371 owner;
    final AudioItem item;

    Audio619371$18(Audio619371 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio619371.access$5300(owner);
        Audio619371.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio619371.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
