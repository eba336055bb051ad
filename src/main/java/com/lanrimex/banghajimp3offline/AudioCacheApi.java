package com.lanrimex.banghajimp3offline;

/** The download cache, as the screens see it (AudioCacheService). */
public interface AudioCacheApi {
}
