/*
 * Merges two MP4 files by taking only the "vide" tracks of the first and the "soun" tracks of the
 * second, clearing their edit lists, and writing a new MP4 with DefaultMp4Builder.
 */
package com.dradevik.youtubedl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

/** بيدمج الصورة من ملف والصوت من ملف تاني في MP4 واحد (mp4parser، Java خالص). */
public class Mux {

    /**
     * Copied edit lists come out in the wrong time units (durations near 0), so each track's is
     * cleared and the track plays from its start.
     */
    public static void merge(File video, File audio, File out) throws IOException {
        Movie v = MovieCreator.build(video.getPath());
        Movie a = MovieCreator.build(audio.getPath());
        Movie m = new Movie();
        // Any other track, such as audio inside the video file, is dropped.
        for (Track t : v.getTracks()) if (t.getHandler().equals("vide")) m.addTrack(t);
        for (Track t : a.getTracks()) if (t.getHandler().equals("soun")) m.addTrack(t);
        for (Track t : m.getTracks()) t.getEdits().clear();
        FileOutputStream fos = new FileOutputStream(out);
        try {
            new DefaultMp4Builder().build(m).writeContainer(fos.getChannel());
        } finally {
            // The output is closed first, then the tracks of both source movies, on success or
            // failure. m holds those same track objects, so nothing is left open.
            fos.close();
            for (Track t : v.getTracks()) t.close();
            for (Track t : a.getTracks()) t.close();
        }
    }
}
