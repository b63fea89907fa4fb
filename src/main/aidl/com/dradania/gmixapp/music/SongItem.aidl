package com.dradania.gmixapp.music;

parcelable SongItem;
